/*
 * Bus event with a site id; SlitteActivity asks whether to enable that site's push.
 */
package com.Renrivo.android.slitte.events;

public class OnShowMyChaynsPushNotification {
    private final String siteId;

    public OnShowMyChaynsPushNotification(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }
}
