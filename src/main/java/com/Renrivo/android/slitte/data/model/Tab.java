/*
 * Describes one tab: tapp id, name, show text, page address, drawable id of its icon and an
 * integer type that callers set from a TAPP_TYPE ordinal. Serializable so WebActivity can receive
 * it as an intent extra.
 */
package com.Renrivo.android.slitte.data.model;

import java.io.Serializable;

public class Tab implements Serializable {
    private int tappID;
    private String name;
    private String text;
    private String url;
    private int icon;
    /**
     * Stored as an ordinal, so reordering TAPP_TYPE changes what stored or serialized values mean.
     */
    private int type;

    public Tab(int tappID, String name, String text, String url, int icon, int type) {
        this.tappID = tappID;
        this.name = name;
        this.text = text;
        this.url = url;
        this.icon = icon;
        this.type = type;
    }

    public int getTappID() {
        return tappID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the drawable id of the tab's icon, 0 when it has none
     */
    public int getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
