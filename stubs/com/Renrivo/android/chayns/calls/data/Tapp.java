// Stand-in for the pages' call library: a tapp as a page describes it.
package com.Renrivo.android.chayns.calls.data;

public class Tapp {
    public final int id;
    public final String showName;
    public final String url;

    public Tapp(int id, String showName, String url) {
        this.id = id;
        this.showName = showName;
        this.url = url;
    }
}
