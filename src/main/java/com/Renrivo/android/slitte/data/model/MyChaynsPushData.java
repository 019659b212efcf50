/*
 * Thin wrapper around a MyChaynsPushContents that reads its site id, enabled flag and icon URL and
 * writes the enabled flag straight through.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

/**
 * The push settings of one site.
 */
public class MyChaynsPushData {
    private final MyChaynsPushContents contents;

    public MyChaynsPushData(MyChaynsPushContents contents) {
        this.contents = contents;
    }

    public String getSiteId() {
        return contents.getSiteId();
    }

    public boolean getEnabled() {
        return contents.isEnabled();
    }

    /**
     * Changes the wrapped contents, so every holder of the same contents sees the new flag.
     */
    public void setEnabled(boolean enabled) {
        contents.setEnabled(enabled);
    }

    public String getIconUrl() {
        return contents.getIconUrl();
    }
}
