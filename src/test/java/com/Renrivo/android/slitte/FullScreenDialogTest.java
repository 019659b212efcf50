/*
 * Exercises the full-screen dialog that shows a site opened by a page or by SlitteActivity's
 * createChaynsSiteView: the address and headers it loads, the background it picks from a main
 * colour and colour mode, its centre icon, pull-to-refresh, back handling and the slide-out on
 * close. Every test routes HTTPS through a proxy port on the local machine that accepts no
 * connections. One test serves a TLS site through a tunnelling proxy of its own that leaves the
 * first connection unanswered, to check that the dialog opens only once.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.web.call.FullScreenDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** A site opened by a page, shown full screen, and closed again. */
public class FullScreenDialogTest extends AppTestBase {
    private SlitteActivity slitte;

    @Before
    public void setUp() throws Exception {
        // Takes a free port and closes it at once, so HTTPS requests sent through this proxy are
        // refused instead of reaching the network.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        slitte = start(SlitteActivity.class, null);
    }

    private FullScreenDialog shown() {
        // The fragment manager finds the dialog by its tag; this is null when no dialog is shown.
        return (FullScreenDialog) slitte.getFragmentManager().findFragmentByTag(FullScreenDialog.TAG);
    }

    /**
     * Opens the dialog directly with the argument keys it reads, bypassing the page call, so the
     * colour and icon tests can vary them freely.
     */
    private FullScreenDialog open(String colorMode, String mainColor, byte[] icon) {
        Bundle args = new Bundle();
        args.putString("INTENT_EXTRA_URL_EXTERN", "https://example.org/site");
        args.putString("INTENT_EXTRA_TITLE", "Site");
        args.putString("INTENT_COLOR_MODE", colorMode);
        args.putString("INTENT_MAIN_COLOR", mainColor);
        args.putString("INTENT_SITEID", "77002-00001");
        args.putByteArray("icon", icon);
        slitte.createChaynsSiteView(args);
        // Idling lets the fragment transaction commit, so the dialog and its view exist on return.
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private static int background(FullScreenDialog dialog) {
        return shadowOf((WebView) dialog.getView().findViewById(R.id.myWebView)).getBackgroundColor();
    }

    private void slideOutAndDismiss() {
        // 400 ms lets the slide-out finish and the dialog be dismissed; its closing also restores
        // SlitteActivity's title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shown());
        assertEquals("Home", slitte.getTitle());
    }

    @Test
    public void siteOpensFullScreenLoadsRefreshesAndClosesWithItsButton() throws Exception {
        // The stored token is expected to come back in the dialog's Authorization header.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("webToken", "t0k3n").commit();
        // Opens by site id with a main colour given without #, a colour mode and a tapp path; the
        // dialog is shown after work off the main thread, hence the waitFor.
        new ChaynsUIActionFactory(slitte.webView).openExternalUrl("60021-08155", "1F5F8B", 1, "/tapp/9", null, true);
        waitFor(() -> shown() != null && shown().getView() != null);
        View view = shown().getView();
        Bundle args = shown().getArguments();
        // The colour is passed on to the dialog with a # in front.
        assertEquals("#1F5F8B", args.getString("INTENT_MAIN_COLOR"));
        // While the dialog is shown the activity's title changes; the title is checked again after
        // it closes.
        assertEquals("Slitte", slitte.getTitle());
        WebView web = view.findViewById(R.id.myWebView);
        ShadowWebView shadowWeb = shadowOf(web);
        // The loaded address joins the site base with the given path.
        assertEquals("https://chayns.net/60021-08155/tapp/9", shadowWeb.getLastLoadedUrl());
        assertEquals("Bearer t0k3n", shadowWeb.getLastAdditionalHttpHeaders().get("Authorization"));
        // The user agent is extended with a suffix that carries the site id.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" chayns/1 (App; 1214; 60021-08155)"));
        assertEquals(Color.rgb(27, 33, 37), shadowWeb.getBackgroundColor());

        View swipe = view.findViewById(R.id.swipeContainer);
        long now = SystemClock.uptimeMillis();
        // A drag downward from y 10 to y 600 within 300 ms on the swipe container triggers a
        // pull-to-refresh, which reloads the page once.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 600, 0));
        assertEquals(1, shadowWeb.getReloadInvocations());

        // The centre icon covers the page until the page has finished loading.
        assertEquals(View.VISIBLE, view.findViewById(R.id.centerIcon).getVisibility());
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        assertEquals(View.GONE, view.findViewById(R.id.centerIcon).getVisibility());
        // Finishing the page also ends the refresh spinner.
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) swipe).isRefreshing());
        // Finishing the page also stores a value of 1 under the site id in the preferences.
        assertEquals(1, Preferences.getPreference(slitte, "60021-08155", 0));

        // The close button slides the dialog out as back does once the page cannot go back.
        view.findViewById(R.id.closeButton).performClick();
        slideOutAndDismiss();
    }

    @Test
    public void siteThatAnswersOnlyTheSecondTryOpensOnce() throws Exception {
        // A PKCS12 store in the app's cache directory; it holds the server's key and serves as the
        // client's trust store.
        File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.p12");
        // Generates an EC key pair and self-signed certificate for the site's host name with the
        // JDK's keytool, and waits for it to finish.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret",
                "-keyalg", "EC", "-dname", "CN=chayns.net", "-ext", "san=dns:chayns.net").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        serverKeys.init(store, "secret".toCharArray());
        // A TLS server context with that key and default trust and randomness.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(serverKeys.getKeyManagers(), null, null);
        // Makes the client trust the self-signed certificate; these properties are cleared in the
        // finally block.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        CountDownLatch answered = new CountDownLatch(1);
        // The proxy listens on loopback with a backlog of 5, enough to queue the first attempt and
        // its retry.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            new Thread(() -> {
                // The first connection is accepted but never answered, so that try times out; only
                // the second one is served.
                try (Socket timesOut = proxy.accept(); Socket tunnel = proxy.accept()) {
                    // Reads the CONNECT request's head before answering 200, after which the
                    // socket carries the tunnelled TLS stream.
                    readHead(tunnel.getInputStream());
                    tunnel.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    // Wraps the already connected tunnel in TLS without closing it along with the
                    // wrapper; server mode is set on the next line.
                    SSLSocket site = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), false);
                    site.setUseClientMode(false);
                    // The site's request head comes over TLS; the empty 200 answer is all the
                    // dialog needs to open.
                    readHead(site.getInputStream());
                    site.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    answered.countDown();
                    // Keeps both sockets open briefly, since leaving the try block closes them.
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            new ChaynsUIActionFactory(slitte.webView).openExternalUrl("60021-08155", null, 0, null, null, true);
            // Waits up to ten seconds for the served answer, covering the timeout of the first
            // try.
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            // Gives a duplicate open time to appear before the fragments are counted.
            Thread.sleep(300);
            waitFor(() -> shown() != null);
            // One fragment means the retried request opened the dialog only once.
            assertEquals(1, slitte.getFragmentManager().getFragments().size());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /** Reads a request's head; the client sends nothing more before it gets an answer. */
    private static void readHead(InputStream in) throws IOException {
        BufferedReader lines = new BufferedReader(new InputStreamReader(in));
        // A blank line ends an HTTP request head.
        while (!lines.readLine().isEmpty()) {
        }
    }

    @Test
    public void siteCallWithoutSiteIdOpensNothing() throws Exception {
        // No site id is given, so nothing should open even with a colour and a title.
        new ChaynsUIActionFactory(slitte.webView).openExternalUrl(null, "#1F5F8B", 0, null, "Site", true);
        // The sleep and idle give any background work time to finish before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown());
    }

    @Test
    public void backgroundMixesTheMainColourPerColourMode() {
        // Mode 0 mixes the red main colour into a light background; mode 1 mixes it into a dark
        // one.
        assertEquals(Color.rgb(255, 237, 237), background(open("0", "#FF0000", null)));
        assertEquals(Color.rgb(49, 23, 23), background(open("1", "#FF0000", null)));
        // Mode 2 gives white whatever the main colour is.
        assertEquals(Color.WHITE, background(open("2", "#FF0000", null)));
        // Without a main colour the background is white even in mode 1.
        assertEquals(Color.WHITE, background(open("1", null, null)));
    }

    @Test
    public void centreIconShowsTheSiteIconOrThePlaceholder() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x3 PNG encoded here is passed as the site icon bytes.
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(((android.widget.ImageView) open("0", null, png.toByteArray()).getView().findViewById(R.id.centerIcon)).getDrawable() instanceof BitmapDrawable);
        // Without icon bytes the centre icon shows a placeholder that is not a bitmap drawable.
        assertFalse(((android.widget.ImageView) open("0", null, null).getView().findViewById(R.id.centerIcon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void backGoesBackInThePageThenSlidesTheDialogOut() {
        FullScreenDialog dialog = open("0", null, null);
        ShadowWebView web = shadowOf((WebView) dialog.getView().findViewById(R.id.myWebView));
        // While the page can go back, the back key goes back in the page and the dialog stays,
        // with its title unchanged.
        web.setCanGoBack(true);
        dialog.getDialog().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("Site", slitte.getTitle());
        web.setCanGoBack(false);
        // Once the page cannot go back, the back key slides the dialog out.
        dialog.getDialog().onBackPressed();
        slideOutAndDismiss();
    }
}
