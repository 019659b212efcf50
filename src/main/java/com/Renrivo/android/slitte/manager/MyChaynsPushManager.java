/*
 * Singleton map from site id to that site's push settings, held in a ConcurrentHashMap so lookups
 * and additions may come from different threads.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.MyChaynsPushData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the push settings of each site that the app opened.
 */
public class MyChaynsPushManager {

    public interface MyChaynsCallback {
        void callbackCall();
    }

    private static final MyChaynsPushManager INSTANCE = new MyChaynsPushManager();
    private final Map<String, MyChaynsPushData> pushData = new ConcurrentHashMap<>();

    public static MyChaynsPushManager getINSTANCE() {
        return INSTANCE;
    }

    public boolean isMyChaynsPushExist(String siteId) {
        return pushData.containsKey(siteId);
    }

    public MyChaynsPushData getMyChaynsPushData(String siteId) {
        return pushData.get(siteId);
    }

    public void addMyChaynsPushContents(MyChaynsPushData data, MyChaynsCallback callback) {
        // A second entry for the same site id replaces the first.
        pushData.put(data.getSiteId(), data);
        // The callback runs on the caller's thread after the entry is stored, so it can read the
        // entry back.
        callback.callbackCall();
    }
}
