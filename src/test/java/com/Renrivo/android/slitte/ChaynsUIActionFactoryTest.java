/*
 * Checks the page's UI calls through a ChaynsUIActionFactory on the app's own activities: choosing
 * tabs and albums, sub-tapps, the image viewer, internal and external addresses, shortcuts, video,
 * refresh, vibration and the push-notification offer. Most tests build the factory on the started
 * SlitteActivity's web view. The others take the intent it started, launch that activity
 * themselves through AppTestBase and build a new factory on its web view. The checks read what
 * activities, web views and system services recorded through Robolectric shadows.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Browser;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.slidernine.SliderNineActivity;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The page's UI actions through the factory on the app's own activities. */
public class ChaynsUIActionFactoryTest extends AppTestBase {
    /**
     * The base address of the app's own site; tab addresses in the checks are this plus the tab id
     * and the query.
     */
    private static final String SITE = "https://chayns.net/60021-08155/tapp/";
    /**
     * Image data for the second picture item; the viewer test expects the bitmap shown from it to
     * be one pixel wide.
     */
    private static final String RED_DOT = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    private SlitteActivity slitte;
    private ChaynsUIActionFactory factory;

    @Before
    public void setUp() {
        slitte = start(SlitteActivity.class, null);
        // The factory acts on whichever activity owns the web view it is given, here
        // SlitteActivity.
        factory = new ChaynsUIActionFactory(slitte.webView);
    }

    private void assertShows(BaseFragmentActivity activity, String title, String url) {
        assertEquals(title, activity.getTitle());
        // Checks the address last loaded into that activity's web view, so it shows which tab or
        // sub-tapp is current.
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
    }

    private WebActivity openInternal(ShowInternalURL.ANIMATION animation, ArrayList<String> answers) {
        // No title is given, so the opened activity's title comes from the app; the test on
        // closing data expects it to be Slitte.
        factory.openInternalURL("https://example.org/inner", null, false, ShowInternalURL.TYPE.WEB, animation, answers::add);
        // Peeking leaves the intent in the queue, which is enough because the activity is started
        // from it directly below.
        ShadowActivity.IntentForResult next = shadowOf(slitte).peekNextStartedActivityForResult();
        // The activity is started for a result under this request code; the close data returns to
        // the opener through it.
        assertEquals(ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT, next.requestCode);
        return start(WebActivity.class, next.intent);
    }

    @Test
    public void selectAlbumShowsTheAlbumTabWithTheAlbum() {
        factory.selectAlbumById(42);
        // Selecting an album shows the album tab, id 2, with the album id as a query.
        assertShows(slitte, "Gallery", SITE + "2?album=42");
        factory.selectAlbumByName("Summer 2026");
        // The album name goes into the query URL-encoded, so its space becomes %20.
        assertShows(slitte, "Gallery", SITE + "2?album=Summer%202026");
    }

    @Test
    public void selectTappByEachKeyShowsThatTabWithItsParams() {
        factory.selectTappByName("news", "page=2");
        // The news tab's address already has a query, so the extra params are joined with & rather
        // than ?.
        assertShows(slitte, "News", SITE + "3?view=list&page=2");
        factory.selectTappById(2, null);
        // With null params the tab address is loaded without a query.
        assertShows(slitte, "Gallery", SITE + "2");
        factory.selectTappByPositition(0, "a=b");
        // Position 0 is the first tab, id 1, so the params follow a plain ?.
        assertShows(slitte, "Home", SITE + "1?a=b");
        factory.selectTappByShowName("News", null);
        assertShows(slitte, "News", SITE + "3?view=list");
        factory.selectTappByName("nowhere", null);
        // An unknown name changes nothing, so the news tab from before is still shown.
        assertShows(slitte, "News", SITE + "3?view=list");
    }

    @Test
    public void subTappsAreKeptReplacedSelectedAndRemoved() {
        factory.createOrUpdateSubTapp(new Tapp(501, "Old", "https://example.org/old"));
        // A second call with the same id replaces the first sub-tapp, so its new name and address
        // are shown below.
        factory.createOrUpdateSubTapp(new Tapp(501, "Shop", "https://example.org/shop"));
        // A sub-tapp created from SlitteActivity is not independent and is shown inside it.
        assertFalse(SubTappManager.getINSTANCE().getSubTapp(501).isIndependent());
        factory.selectTappById(501, "item=3");
        assertShows(slitte, "Shop", "https://example.org/shop?item=3");
        // Removing it drops it from the manager but leaves SlitteActivity open.
        factory.removeSubTapp(501);
        assertNull(SubTappManager.getINSTANCE().getSubTapp(501));
        assertFalse(slitte.isFinishing());
    }

    @Test
    public void independentSubTappOpensInItsOwnWebActivityAndFinishesWhenRemoved() throws Exception {
        WebActivity web = openInternal(ShowInternalURL.ANIMATION.NONE, new ArrayList<>());
        ChaynsUIActionFactory webFactory = new ChaynsUIActionFactory(web.webView);
        webFactory.createOrUpdateSubTapp(new Tapp(502, "Cart", "https://example.org/cart"));
        // The same call made from a WebActivity's web view creates an independent sub-tapp.
        assertTrue(SubTappManager.getINSTANCE().getSubTapp(502).isIndependent());
        webFactory.selectTappById(502, null);
        // Selecting an independent sub-tapp starts a new WebActivity rather than loading it in
        // place.
        WebActivity cart = (WebActivity) startNext(web);
        assertShows(cart, "Cart", "https://example.org/cart");
        new ChaynsUIActionFactory(cart.webView).removeSubTapp(502);
        // Removing the sub-tapp from its own activity finishes only that activity; the one that
        // created it stays open.
        assertTrue(cart.isFinishing());
        assertFalse(web.isFinishing());
    }

    @Test
    public void imageViewerShowsThePictureItemAtTheStartIndex() throws Exception {
        // The start index is 1, and the test expects it to pick the picture item titled Second.
        factory.showImageViewer(1, new ArrayList<>(Collections.singletonList("https://example.org/plain.png")), new ArrayList<>(Arrays.asList(
                new ShowPictureCall.PictureItem("http://127.0.0.1:9/a.png", "First", "one", null),
                new ShowPictureCall.PictureItem(null, "Second", "two", RED_DOT))));
        // The viewer's layout is the first child of the content view: title at 0, image at 1,
        // description at 2 and a control at 3.
        LinearLayout viewer = (LinearLayout) ((ViewGroup) startNext(slitte).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Second", ((TextView) viewer.getChildAt(0)).getText().toString());
        assertEquals("two", ((TextView) viewer.getChildAt(2)).getText().toString());
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) ((ImageView) viewer.getChildAt(1)).getDrawable()).getBitmap().getWidth());
        // Clicking the control at index 3 moves to the item before, the one titled First.
        viewer.getChildAt(3).performClick();
        assertEquals("First", ((TextView) viewer.getChildAt(0)).getText().toString());
    }

    @Test
    public void imageViewerWithNoImagesClosesAtOnce() throws Exception {
        factory.showImageViewer(0, new ArrayList<>(), null);
        // With no addresses and no items the viewer finishes as soon as it starts.
        assertTrue(startNext(slitte).isFinishing());
    }

    @Test
    public void internalUrlOpensWithTitleIconAndBottomAnimationAndItsCloseDataAnswersTheOpener() {
        ArrayList<String> answers = new ArrayList<>();
        WebActivity web = openInternal(ShowInternalURL.ANIMATION.BOTTOM, answers);
        assertShows(web, "Slitte", "https://example.org/inner");
        // The bottom animation is passed to the opened activity as a boolean extra.
        assertTrue(web.getIntent().getBooleanExtra("INTENT_EXTRA_ANIMATION_BOTTOM", false));
        assertEquals(R.drawable.tab_home, web.getIntent().getIntExtra("INTENT_EXTRA_ICON", 0));
        // Closing with data finishes the activity and sets its result to that data.
        new ChaynsUIActionFactory(web.webView).closeCurrentView(new CloseInternalURLCall.CloseInternalURLCallData("{\"ok\":1}"));
        assertTrue(web.isFinishing());
        // Delivers that result back to SlitteActivity, whose handler passes the data to the
        // callback given when the address was opened.
        shadowOf(slitte).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(Collections.singletonList("{\"ok\":1}"), answers);
    }

    @Test
    public void exclusiveInternalUrlOpensWithoutBar() {
        // Exclusive opening starts an ExclusiveActivity for a result instead of a WebActivity.
        factory.openInternalURL("https://example.org/x", "Exclusive", true, ShowInternalURL.TYPE.WEB, ShowInternalURL.ANIMATION.NONE, value -> { });
        Intent next = shadowOf(slitte).getNextStartedActivityForResult().intent;
        ExclusiveActivity exclusive = start(ExclusiveActivity.class, next);
        assertShows(exclusive, "Exclusive", "https://example.org/x");
        // An exclusive view has no action bar.
        assertNull(exclusive.getActionBar());
    }

    @Test
    public void closeCurrentViewFinishesAWebActivityButNotSlitteActivity() {
        // Closing the current view from SlitteActivity does not finish it.
        factory.closeCurrentView();
        assertFalse(slitte.isFinishing());
        WebActivity web = openInternal(ShowInternalURL.ANIMATION.NONE, new ArrayList<>());
        new ChaynsUIActionFactory(web.webView).closeCurrentView();
        assertTrue(web.isFinishing());
    }

    @Test
    public void tappShortcutIsPinnedAndStartsSlitteActivityAtTheTab() {
        // Choosing the tab first matters because the shortcut is created for the tab being shown.
        factory.selectTappByName("news", null);
        factory.createTappShortcut("My news", null);
        ShortcutInfo shortcut = slitte.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("My news", shortcut.getShortLabel());
        // Launching from the pinned shortcut's intent opens SlitteActivity on that tab.
        SlitteActivity started = start(SlitteActivity.class, shortcut.getIntent());
        assertShows(started, "News", SITE + "3?view=list");
    }

    @Test
    public void externalUrlOpensInACustomTabWithTheSignInTokenForTheAppsOwnSiteOnly() {
        // Stores a sign-in token under the key that the factory reads for the Authorization
        // header.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("webToken", "t0k3n").commit();
        factory.openExternalUrl("https://chayns.net/60021-08155");
        Intent view = shadowOf(slitte).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://chayns.net/60021-08155", view.getDataString());
        // The app's own site is opened with the stored token as a Bearer Authorization header.
        assertEquals("Bearer t0k3n", view.getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));
        factory.openExternalUrl("https://example.org/page");
        view = shadowOf(slitte).getNextStartedActivity();
        assertEquals("https://example.org/page", view.getDataString());
        // Any other site gets no extra headers, so the token is never sent there.
        assertNull(view.getBundleExtra(Browser.EXTRA_HEADERS));
    }

    @Test
    public void showVideoPlaysTheAddress() throws Exception {
        factory.showVideo("https://example.org/clip.mp4");
        Activity video = startNext(slitte);
        // The video view is the first child of the content view.
        ShadowVideoView player = shadowOf((VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://example.org/clip.mp4", player.getVideoURIString());
        // Playback starts at once, with no user action.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void refreshViewReloadsAndClearsTheCacheWhenAsked() {
        // Without the flag the view only reloads and the cache is left alone.
        factory.refreshView(0, false);
        assertFalse(shadowOf(slitte.webView).wasClearCacheCalled());
        // With the flag the cache is cleared including disk files, and the view reloads again.
        factory.refreshView(0, true);
        assertTrue(shadowOf(slitte.webView).didClearCacheIncludeDiskFiles());
        // Both calls reload, so the count is two.
        assertEquals(2, shadowOf(slitte.webView).getReloadInvocations());
    }

    @Test
    public void vibratePlaysThePatternOnce() {
        factory.vibrate(new long[]{0, 100, 50, 200});
        Vibrator vibrator = (Vibrator) slitte.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 100, 50, 200}, shadowOf(vibrator).getPattern());
        // A repeat index of -1 is the platform's value for playing the pattern once without
        // repeating.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void notificationsOfferAsksAfterTwoSecondsAndYesEnablesPush() {
        MyChaynsPushContents contents = new MyChaynsPushContents();
        contents.setSiteId("77001-00001");
        // Registers push contents only for the second site id below, so only that site can be
        // offered.
        MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(new MyChaynsPushData(contents), () -> { });
        // A site with no registered push contents gets no offer; the final check counts one dialog
        // in all.
        factory.showMyChaynsNotificationsDialog("77001-00002", "1214");
        factory.showMyChaynsNotificationsDialog("77001-00001", "1214");
        // After 1900 ms nothing is shown yet; after 200 ms more, 2100 ms in all, the offer is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting enables push for that site in the manager.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyChaynsPushManager.getINSTANCE().getMyChaynsPushData("77001-00001").getEnabled());
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }
}
