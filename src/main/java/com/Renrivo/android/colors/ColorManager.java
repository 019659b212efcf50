/*
 * Color helpers: a singleton that reads the toolbar color from the app's resources and blends two
 * colors channel by channel, plus fixed color constants and a display mode enum.
 */
package com.Renrivo.android.colors;

import android.graphics.Color;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class ColorManager {

    public enum MODE {
        LIGHT, DARK, PURE
    }

    public enum COLORS {
        WHITE(Color.WHITE),
        BACKGROUND10(0xFF1A1A1A);

        private final int color;

        COLORS(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private static final ColorManager INSTANCE = new ColorManager();

    public static ColorManager getINSTANCE() {
        return INSTANCE;
    }

    public int getToolbar() {
        // Needs SlitteApp.onCreate to have run, since the context comes from there.
        return SlitteApp.getAppContext().getColor(R.color.toolbar);
    }

    /**
     * Mixes the share perc (0 to 1) of color into base.
     */
    public int calculateColor(float perc, int color, int base) {
        // Alpha is dropped, because Color.rgb always gives a fully opaque color.
        return Color.rgb(mix(perc, Color.red(color), Color.red(base)),
                mix(perc, Color.green(color), Color.green(base)),
                mix(perc, Color.blue(color), Color.blue(base)));
    }

    private static int mix(float perc, int channel, int baseChannel) {
        // Linear step from baseChannel toward channel; perc 0.25, channel 255 and base 0 give
        // round(63.75) = 64.
        return Math.round(baseChannel + (channel - baseChannel) * perc);
    }
}
