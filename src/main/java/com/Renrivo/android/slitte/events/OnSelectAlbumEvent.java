/*
 * Bus event naming an album; SlitteActivity opens its album tab with it.
 */
package com.Renrivo.android.slitte.events;

public class OnSelectAlbumEvent {
    private final String album;

    public OnSelectAlbumEvent(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }
}
