/*
 * Main activity that reads the fixed tab list from a raw resource, shows the first tab, then
 * switches tabs on bus events for tab, album and push-question requests. A tapp-id extra from a
 * launcher shortcut selects that tab at start. A static instance lets other code reach the live
 * activity to open site dialogs and to swap the bar title between an opened site and the current
 * tab.
 */
package com.Renrivo.android.slitte;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowMyChaynsPushNotification;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.FullScreenDialog;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The launcher: shows the site's tabs (res/raw/tabs) one at a time, the current one's title in the
 * bar, and the sites that pages open in a FullScreenDialog.
 */
public class SlitteActivity extends BaseFragmentActivity {
    public static final String INTENT_EXTRA_TAPP_ID = "INTENT_EXTRA_TAPP_ID";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance's teardown can't erase a newer one.
     */
    private static SlitteActivity instance;
    /**
     * Filled once by readTabs; the order of lines in the file gives each tab's index for POSITION
     * selection.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Arguments of the last site dialog; openExternalUrlInDrawer reads its title from them, so it
     * must follow createChaynsSiteView.
     */
    private Bundle siteArgs;

    public static SlitteActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Tabs must be read before showTab(tabs.get(0)); an empty file makes get(0) throw.
        readTabs();
        showTab(tabs.get(0), null);
        // The shortcut extra below is handled by a direct call, not through the bus.
        EventBus.getInstance().register(this);
        if (getIntent().hasExtra(INTENT_EXTRA_TAPP_ID)) {
            // The 0 default is never used, since hasExtra was checked first.
            onSelectTap(new OnSelectTapEvent(getIntent().getIntExtra(INTENT_EXTRA_TAPP_ID, 0), null, OnSelectTapEvent.TapEventType.TAPPID, true));
        }
    }

    /**
     * Each line of res/raw/tabs: tappID;name;text;url;icon drawable;tapp type.
     */
    private void readTabs() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.tabs)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // E.g. "7;home;Home;<url>;ic_home;URL" gives tapp id 7, the drawable id of ic_home
                // and URL's ordinal; fewer than six fields or a non-number id throws, and an
                // unknown drawable name gives icon 0.
                String[] fields = line.split(";");
                tabs.add(new Tab(Integer.parseInt(fields[0]), fields[1], fields[2], fields[3],
                        getResources().getIdentifier(fields[4], "drawable", getPackageName()),
                        Tapp.TAPP_TYPE.valueOf(fields[5]).ordinal()));
            }
        } catch (IOException e) {
            // A missing or unreadable resource ends start-up rather than showing no tabs.
            throw new IllegalStateException("res/raw/tabs can't be read", e);
        }
    }

    @Subscribe
    public void onSelectTap(OnSelectTapEvent event) {
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            Object key;
            // Each tab yields the key that matches the event type; POSITION and any other type use
            // the list index.
            switch (event.getType()) {
                case TAPPID:
                    key = tab.getTappID();
                    break;
                case NAME:
                    key = tab.getName();
                    break;
                case TEXT:
                    key = tab.getText();
                    break;
                default:
                    key = i;
                    break;
            }
            // Boxed equals: a TAPPID event for 7 carries Integer 7 and matches a tab with tapp id
            // 7, while a String value never equals an Integer key. The first matching tab wins.
            if (key.equals(event.getValue())) {
                showTab(tab, event.getParams());
                return;
            }
        }
        // Unmatched tapp ids fall back to sub-tapps that pages created; misses of any other type
        // do nothing.
        if (event.getType() == OnSelectTapEvent.TapEventType.TAPPID) {
            // The cast expects TAPPID events to carry an int value, as the int constructor gives.
            Tab subTapp = SubTappManager.getINSTANCE().getSubTapp((Integer) event.getValue());
            if (subTapp != null) {
                showTab(subTapp, event.getParams());
            }
        }
    }

    @Subscribe
    public void onSelectAlbum(OnSelectAlbumEvent event) {
        for (Tab tab : tabs) {
            // The first ALBUM-type tab takes the request; without one the event is ignored.
            if (tab.getType() == Tapp.TAPP_TYPE.ALBUM.ordinal()) {
                // The album name is encoded so spaces or "&" can't break the query, e.g. "a b"
                // gives "album=a%20b".
                showTab(tab, "album=" + Uri.encode(event.getAlbum()));
                return;
            }
        }
    }

    @Subscribe
    public void onShowMyChaynsPushNotification(OnShowMyChaynsPushNotification event) {
        // Looked up when the event arrives; yes turns that site's push on, no leaves it as it is.
        final MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(event.getSiteId());
        new AlertDialog.Builder(this)
                .setMessage(R.string.push_question)
                .setPositiveButton(R.string.yes, (dialog, which) -> pushData.setEnabled(true))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Shows a site in a FullScreenDialog; may be called from any thread.
     */
    public void createChaynsSiteView(final Bundle args) {
        // Runs on the UI thread, so the dialog is shown and siteArgs written on the same thread
        // whatever thread calls.
        runOnUiThread(() -> {
            siteArgs = args;
            FullScreenDialog dialog = new FullScreenDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), FullScreenDialog.TAG);
        });
    }

    public void openExternalUrlInDrawer() {
        // Reads the title of the site opened last by createChaynsSiteView.
        setTitle(siteArgs.getString("INTENT_EXTRA_TITLE"));
    }

    public void closeExternalUrlInDrawer() {
        // Restores the title of the tab the web view shows.
        setTitle(webView.getTab().getText());
    }

    @Override
    protected void onDestroy() {
        // Taken off the bus first so no event reaches the activity while it is torn down.
        EventBus.getInstance().unregister(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
