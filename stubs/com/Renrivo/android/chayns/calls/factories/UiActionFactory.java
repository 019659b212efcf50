// Stand-in for the pages' call library: the UI-action calls a page makes.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Tapp;

import java.util.ArrayList;

public interface UiActionFactory {
    void selectAlbumById(long id);

    void selectAlbumByName(String name);

    void selectTappById(int id, String params);

    void selectTappByName(String name, String params);

    void selectTappByShowName(String text, String params);

    void selectTappByPositition(int position, String params);

    void showImageViewer(int startIndex, ArrayList<String> images, ArrayList<ShowPictureCall.PictureItem> pictureItems);

    void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data);

    void removeSubTapp(int tappID);

    void closeCurrentView();

    void createOrUpdateSubTapp(Tapp tapp);

    void createTappShortcut(String name, String icon);

    void openExternalUrl(String url);

    void openExternalUrl(String siteID, String color, int colorMode, String tappIdUrl, String title, boolean noPushNotification);

    void openInternalURL(String url, String title, boolean exclusiveView, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, Callback<String> callback);

    void showVideo(String videoUrl);

    void refreshView(int type, boolean clearCache);

    void vibrate(long[] pattern);

    void showMyChaynsNotificationsDialog(String siteId, String locationId);
}
