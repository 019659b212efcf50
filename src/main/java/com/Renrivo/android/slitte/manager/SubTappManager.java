/*
 * Singleton registry of sub-tapps keyed by tapp id; SlitteActivity falls back to it when a tapp id
 * matches none of its own tabs.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.SubTapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the sub-tapps that pages created, by tapp id.
 */
public class SubTappManager {
    private static final SubTappManager INSTANCE = new SubTappManager();
    private final Map<Integer, SubTapp> subTapps = new HashMap<>();

    public static SubTappManager getINSTANCE() {
        return INSTANCE;
    }

    public SubTapp getSubTapp(int tappID) {
        // Null when no sub-tapp has that id.
        return subTapps.get(tappID);
    }

    public void addSubTapp(SubTapp subTapp) {
        // A sub-tapp with an existing id replaces the earlier one.
        subTapps.put(subTapp.getTappID(), subTapp);
    }

    public void removeSubTapp(int tappID) {
        subTapps.remove(tappID);
    }
}
