/*
 * Shows an external web page inside a dialog fragment that fills the screen width and all of its
 * height except a bar-sized gap at the top. onCreate reads the URL, color mode, main color, site
 * ID and an optional icon from the arguments. onCreateView builds a WebView whose user agent
 * carries the app version, location ID and site ID, adds a bearer token header when one exists,
 * and loads the URL over a background tinted by the color mode. The activity is told when the view
 * opens and again on dismiss. The back key and the close button slide the window off to the right
 * before dismissing, and each finished page load hides the placeholder icon and bumps a per-site
 * visit counter in preferences.
 */
package com.Renrivo.android.slitte.web.call;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

public class FullScreenDialog extends DialogFragment {

    public static final String TAG = "FullScreenDialog";
    /**
     * Holds the version code of the system WebView package when that lookup in onCreateView
     * succeeds; otherwise it keeps its previous value, 0 at first.
     */
    int m_version;
    WebView myWebView;
    ImageView centerIcon;
    String externalUrl;
    /**
     * "1" selects DARK, "2" selects PURE, and any other value or null selects LIGHT.
     */
    String colorModeArg;
    /**
     * Parsed with Color.parseColor, which throws IllegalArgumentException on an unknown format;
     * null gives a plain white background.
     */
    String mainColor;
    /**
     * Used as the preference key under which page visits are counted.
     */
    String siteId;
    boolean noPushNotification;
    SwipeRefreshLayout mySwipeRefreshLayout;
    ImageButton closeButton;
    ObjectAnimator scaleUp;

    /**
     * Decoded from the "icon" byte array argument; it stays null when the argument is absent or
     * BitmapFactory cannot decode the bytes.
     */
    Bitmap centerIconDrawable;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here, before onCreateDialog runs, because getTheme() there reads
        // it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

        // Every argument is optional: missing strings stay null and the boolean stays false.
        if (getArguments() != null) {
            externalUrl = getArguments().getString("INTENT_EXTRA_URL_EXTERN");
            colorModeArg = getArguments().getString("INTENT_COLOR_MODE");
            mainColor = getArguments().getString("INTENT_MAIN_COLOR");
            siteId = getArguments().getString("INTENT_SITEID");
            noPushNotification = getArguments().getBoolean("INTENT_NOPUSHNOTIFICATION");

            if (getArguments().getByteArray("icon") != null) {
                byte[] byteArray = getArguments().getByteArray("icon");
                if (byteArray != null) {
                    centerIconDrawable = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                }
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        SlitteActivity.getInstance().closeExternalUrlInDrawer();
        // With the URL cleared, a later onCreateView on this instance loads nothing unless
        // onCreate reads the arguments again.
        externalUrl = null;
    }

    @Override
    public void onStart() {
        // The window is sized after super.onStart(), once the dialog is shown and its window is in
        // place.
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                final int actionBarSize70dp = getActivity().getResources().getDimensionPixelSize(R.dimen.action_bar_height2);
                // Example: a 1920 px tall display and a 210 px action_bar_height2 give a 1710 px
                // window, bottom-anchored so the top 210 px stay uncovered.
                final int height = metrics.heightPixels - actionBarSize70dp;

                dialog.getWindow().setLayout(width, height);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // These window changes are made before super.onActivityCreated, which attaches the content
        // view to the dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCancelable(false);
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation2;
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {


        // The dialog uses the theme chosen in onCreate, and its back key first walks back through
        // the WebView history.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (myWebView != null && myWebView.canGoBack()) {
                    myWebView.goBack();
                } else if (getDialog() != null && getDialog().getWindow() != null) {
                    // The slide distance equals the screen width, so over 300 ms the window moves
                    // fully off screen to the right before it is dismissed.
                    final View decorView = getDialog().getWindow().getDecorView();
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    final float width = metrics.widthPixels;

                    // slide the dialog out to the right
                    final ObjectAnimator closeDialog = ObjectAnimator.ofPropertyValuesHolder(decorView, PropertyValuesHolder.ofFloat("translationX", 0f, width));
                    closeDialog.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Inside this Dialog subclass a bare dismiss() would call
                            // Dialog.dismiss, so the fragment is named to remove the fragment
                            // itself.
                            FullScreenDialog.this.dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    closeDialog.setDuration(300).start();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_layout, container, false);

        // Paired with closeExternalUrlInDrawer in onDismiss.
        SlitteActivity.getInstance().openExternalUrlInDrawer();

        myWebView = rootView.findViewById(R.id.myWebView);

        centerIcon = rootView.findViewById(R.id.centerIcon);
        closeButton = rootView.findViewById(R.id.closeButton);
        // Unlike the back key, the close button ignores the web history and always slides the
        // dialog out.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    final View decorView = getDialog().getWindow().getDecorView();
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    final float width = metrics.widthPixels;

                    // slide the dialog out to the right
                    final ObjectAnimator closeDialog = ObjectAnimator.ofPropertyValuesHolder(decorView, PropertyValuesHolder.ofFloat("translationX", 0f, width));
                    closeDialog.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    closeDialog.setDuration(300).start();
                }
            }
        });

        // Without a decoded icon, the image set in the layout stays in place.
        if (centerIconDrawable != null) {
            centerIcon.setImageBitmap(centerIconDrawable);
        }

        WebSettings webSettings = myWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        String ua = webSettings.getUserAgentString();

        PackageManager pm = getActivity().getPackageManager();
        try {
            // If the package is not installed, getPackageInfo throws and the exception is only
            // printed.
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            m_version = pi.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Joins the two site ID resources with a hyphen, e.g. "12345" and "67890" give
        // "12345-67890".
        final String SiteID = SlitteApp.getAppContext().getString(R.string.site_id1) + "-" + SlitteApp.getAppContext().getString(R.string.site_id2);
        final int locationID = SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid);
        final String appVersion = String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext()));
        // Location ID 378 selects the alternative client token in the user agent; every other ID
        // gets the default token.
        if (locationID == 378) {
            ua = ua + " mychayns/";
        } else {
            ua = ua + " chayns/";
        }
        // Example: with version 512, location 100 and site "12345-67890", the default agent gains
        // "<token>/512 (App; 100; 12345-67890)".
        ua = ua + appVersion + " (App; " + locationID + "; " + SiteID + ")";


        webSettings.setUserAgentString(ua);

        // allow mixed content on Lollipop and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        // location support for the web content
        webSettings.setGeolocationEnabled(true);
        // The geolocation database is kept under this app's files directory.
        webSettings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath() + "/data/" + getActivity().getPackageName() + "/databases/");

        // here we enable html 5 API
        webSettings.setDomStorageEnabled(true);
        // 8 MiB, i.e. 8,388,608 bytes, of application cache.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        final String strAppCachePath = SlitteApp.getAppContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(strAppCachePath);


        // With no web token the map stays empty and loadUrl sends no extra headers; the header
        // only goes with the request made by that loadUrl call.
        Map<String, String> httpHeaders = new HashMap<>();
        if (LoginManager.getInstance().getWebToken() != null) {
            httpHeaders.put("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
        }

        myWebView.setWebViewClient(new MyWebViewClient());

        final ColorManager.MODE colorMode;
        if (colorModeArg != null) {
            switch (colorModeArg) {

                case "1":
                    colorMode = ColorManager.MODE.DARK;
                    break;
                case "2":
                    colorMode = ColorManager.MODE.PURE;
                    break;
                default:
                    colorMode = ColorManager.MODE.LIGHT;
                    break;
            }
        } else {
            colorMode = ColorManager.MODE.LIGHT;
        }
        // The background is set before loading so the tint shows while the page is still blank.
        myWebView.setBackgroundColor(getTappBackground(colorMode, mainColor));

        // A null URL leaves the WebView empty, with the center icon still visible.
        if (externalUrl != null) {
            myWebView.loadUrl(externalUrl, httpHeaders);
        }


        mySwipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads the current page; the spinner is stopped again in
        // onPageFinished.
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myWebView.reload();
            }
        });

        return rootView;
    }

    /**
     * With a main color, calculateColor receives a mode-dependent percentage, the parsed main
     * color and a base color: LIGHT gives 0.07 and white, DARK 0.1 and BACKGROUND10, PURE 0 and
     * white. Without one the result is Color.WHITE for every mode.
     */
    private int getTappBackground(final ColorManager.MODE mode, final String mainColor) {

        int background;
        if (mainColor != null) {
            float perc = 0f;
            int wb = 0;
            switch (mode) {
                case LIGHT:
                    perc = 0.07f;
                    wb = ColorManager.COLORS.WHITE.getColor();
                    break;
                case DARK:
                    perc = 0.1f;
                    wb = ColorManager.COLORS.BACKGROUND10.getColor();
                    break;
                case PURE:
                    wb = ColorManager.COLORS.WHITE.getColor();
                    break;
            }
            background = ColorManager.getINSTANCE().calculateColor(perc, Color.parseColor(mainColor), wb);
        } else {
            background = Color.WHITE;
        }

        return background;
    }


    private class MyWebViewClient extends WebViewClient {


        /**
         * Reset to false by onPageStarted and set true by shouldOverrideUrlLoading or by the first
         * onPageFinished, so only a finish with no intercepted navigation since the last start
         * does the one-time work.
         */
        boolean isRedirected;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            isRedirected = true;
            // Returning false lets the WebView load the new URL itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            isRedirected = false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {


            // Trace: loadUrl fires onPageStarted (false), then onPageFinished sees false, hides
            // the icon, counts the visit and sets true. A reload or in-page link starts a new page
            // and counts again.
            if (!isRedirected) {
                centerIcon.setVisibility(View.GONE);
                isRedirected = true;

                // count visits per site
                int noOfVisits = Preferences.getPreference(SlitteApp.getAppContext(), siteId, 0);

                noOfVisits++;
                Preferences.setPreference(SlitteApp.getAppContext(), siteId, noOfVisits);

            }


            // The refresh spinner is stopped on every finish, including those whose visit counting
            // was suppressed.
            mySwipeRefreshLayout.setRefreshing(false);


        }
    }

}
