// Stand-in for the SliderNine image viewer library: one image, from its address or a data: URL.
package com.Renrivo.android.slidernine;

import java.io.Serializable;

public class Image implements Serializable {
    final String url;
    final String description;
    final String title;
    final String dataUrl;

    public Image(String url) {
        this(url, null, null, null);
    }

    public Image(String url, String description, String title, String dataUrl) {
        this.url = url;
        this.description = description;
        this.title = title;
        this.dataUrl = dataUrl;
    }
}
