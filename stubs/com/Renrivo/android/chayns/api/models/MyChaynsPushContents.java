// Stand-in for the app API's models: a site's push settings as the push server describes them.
package com.Renrivo.android.chayns.api.models;

public class MyChaynsPushContents {
    private boolean enabled;
    private String siteId;
    private String iconUrl;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
