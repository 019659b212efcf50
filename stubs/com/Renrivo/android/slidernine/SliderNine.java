// Stand-in for the SliderNine image viewer library: collects the images and opens the viewer.
package com.Renrivo.android.slidernine;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class SliderNine {
    private final ArrayList<Image> images = new ArrayList<>();
    private int startPosition;

    public static class Builder {
        public static SliderNine build() {
            return new SliderNine();
        }
    }

    public void add(Image image) {
        images.add(image);
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, SliderNineActivity.class)
                .putExtra(SliderNineActivity.EXTRA_IMAGES, images)
                .putExtra(SliderNineActivity.EXTRA_POSITION, startPosition));
    }
}
