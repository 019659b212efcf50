package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.data.Tapp;

/**
 * A tapp that a page creates. An independent one opens in its own view.
 */
public class SubTapp extends Tab {
    /**
     * False until set, so a new sub-tapp isn't independent.
     */
    private boolean independent;
    private int parentTappID;

    public SubTapp(Tapp tapp) {
        // Sub-tapps have no name, no icon and type 0.
        super(tapp.id, null, tapp.showName, tapp.url, 0, 0);
    }

    public boolean isIndependent() {
        return independent;
    }

    public void setIndependent(boolean independent) {
        this.independent = independent;
    }

    public void setParentTappID(int parentTappID) {
        this.parentTappID = parentTappID;
    }
}
