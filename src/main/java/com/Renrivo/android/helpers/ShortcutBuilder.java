/*
 * Builds a pinned launcher shortcut for a tab: an intent that reopens SlitteActivity with the
 * tab's tapp id, a label from the tab's text and an icon downloaded from a URL, then hands it to
 * the system ShortcutManager.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;

import java.io.InputStream;
import java.net.URL;

public class ShortcutBuilder {

    /**
     * Asks the launcher to pin a shortcut that starts SlitteActivity at the tab, with the image at
     * iconUrl, or the app's icon when that can't be loaded.
     */
    public static void createShortcut(Tab tab, String iconUrl) {
        Context context = SlitteApp.getAppContext();
        // SlitteActivity.onCreate reads INTENT_EXTRA_TAPP_ID and runs a TAPPID selection, so the
        // shortcut lands on this tab.
        Intent intent = new Intent(context, SlitteActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(SlitteActivity.INTENT_EXTRA_TAPP_ID, tab.getTappID());
        // The launcher icon is the fallback, kept when the download throws or the bytes decode to
        // null.
        Icon icon = Icon.createWithResource(context, R.drawable.ic_launcher);
        // Opens the URL on the calling thread and blocks until the image is read;
        // try-with-resources closes the stream.
        try (InputStream inputStream = new URL(iconUrl).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                icon = Icon.createWithBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The id comes from the tapp id, e.g. tapp 42 gives "tapp42", so each tab has one shortcut
        // id.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "tapp" + tab.getTappID())
                .setShortLabel(tab.getText())
                .setIcon(icon)
                .setIntent(intent)
                .build();
        // A null callback means nothing reports back whether the user accepted the pin.
        context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
    }
}
