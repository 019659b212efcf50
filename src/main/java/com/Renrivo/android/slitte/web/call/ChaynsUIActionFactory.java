/*
 * Carries out UI actions requested from a web view, using the web view's current activity and tab
 * as context. Album and tapp selection are posted as events on the EventBus. Sub-tapps, shortcuts,
 * the image viewer, videos, reloads and vibration are handled directly. openExternalUrl with a
 * site ID first probes the site with a short-timeout OkHttp request. It takes the final URL after
 * redirects, may register a push entry and download its icon, and then passes everything in one
 * Bundle to SlitteActivity. If the probe fails, it opens the site view with the unprobed URL.
 * openInternalURL registers a CLOSE_INTERNAL callback and starts a web activity for a result.
 * closeCurrentView(data) later finishes that activity by checking the INTENT_EXTRA_URL_EXTERN
 * extra.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Browser;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.slidernine.Image;
import com.Renrivo.android.slidernine.SliderNine;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.ExclusiveActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowMyChaynsPushNotification;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ChaynsUIActionFactory implements UiActionFactory {

    /**
     * Request code used by openInternalURL with startActivityForResult, so the host activity can
     * recognise the result of an internal URL view.
     */
    public static int INTERNAL_URL_CLOSE_RESULT = 6347;
    private IChaynsWebView webView;

    public ChaynsUIActionFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void selectAlbumById(long id) {
        // The id is turned into a string so both album selections post the same event type; id 42
        // becomes "42".
        EventBus.getInstance().post(new OnSelectAlbumEvent("" + id));
    }

    @Override
    public void selectAlbumByName(String name) {
        EventBus.getInstance().post(new OnSelectAlbumEvent(name));
    }

    @Override
    public void selectTappById(int id, String params) {
        // Outside the main SlitteActivity, an independent sub-tapp opens in its own WebActivity
        // and no event is posted. When the sub-tapp is unknown or not independent, or when already
        // in SlitteActivity, the selection event is posted instead.
        if (!(webView.getActivity() instanceof SlitteActivity)) {
            SubTapp subTapp = SubTappManager.getINSTANCE().getSubTapp(id);
            if (subTapp != null && subTapp.isIndependent()) {
                final Intent intent = new Intent(webView.getActivity(), WebActivity.class);
                intent.putExtra("INTENT_EXTRA_TAPP", subTapp);
                webView.getActivity().startActivity(intent);
                return;
            }
        }
        EventBus.getInstance().post(new OnSelectTapEvent(id, params, OnSelectTapEvent.TapEventType.TAPPID, false));
    }

    @Override
    public void selectTappByName(String name, String params) {
        EventBus.getInstance().post(new OnSelectTapEvent(name, params, OnSelectTapEvent.TapEventType.NAME));
    }

    @Override
    public void selectTappByShowName(String text, String params) {
        EventBus.getInstance().post(new OnSelectTapEvent(text, params, OnSelectTapEvent.TapEventType.TEXT));
    }

    @Override
    public void selectTappByPositition(int position, String params) {
        EventBus.getInstance().post(new OnSelectTapEvent(position, params, OnSelectTapEvent.TapEventType.POSITION, false));
    }

    @Override
    public void showImageViewer(int startIndex, ArrayList<String> images, final ArrayList<ShowPictureCall.PictureItem> pictureItems) {

        SliderNine sliderNine = SliderNine.Builder.build();
        // Picture items take priority; the plain image list is used only when there are no picture
        // items. Items with neither a URL nor a data URL are skipped, as are null URLs.
        if (pictureItems != null && pictureItems.size() > 0) {
            for (final ShowPictureCall.PictureItem imagePicture : pictureItems) {
                if (!TextUtils.isEmpty(imagePicture.getUrl()) || !TextUtils.isEmpty(imagePicture.getDataUrl())) {
                    sliderNine.add(new Image(imagePicture.getUrl(), imagePicture.getDescription(), imagePicture.getTitle(), imagePicture.getDataUrl()));
                }
            }
        } else if (images != null && images.size() > 0) {
            for(final String url : images){
                if(url != null) {
                    sliderNine.add(new Image(url));
                }
            }
        }

        // startIndex is passed as given and is not adjusted for entries skipped above.
        sliderNine.setStartPosition(startIndex);
        sliderNine.start(webView.getActivity());
    }

    @Override
    public void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data) {
        // The result data is stored on the activity in every case. The activity is finished only
        // when it was opened with INTENT_EXTRA_URL_EXTERN, which openInternalURL sets.
        if (webView.getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) webView.getActivity()).setChaynsCallResultData(data);
            if (webView.getActivity().getIntent().hasExtra("INTENT_EXTRA_URL_EXTERN")) {
                webView.getActivity().finish();
            }
        }
    }

    @Override
    public void removeSubTapp(int tappID) {
        SubTappManager.getINSTANCE().removeSubTapp(tappID);
        // The current activity is closed only when the removed sub-tapp is the one this web view
        // shows and it is running in a WebActivity.
        if (webView.getTab().getTappID() == tappID && webView.getActivity() instanceof WebActivity) {
            webView.getActivity().finish();
        }
    }

    @Override
    public void closeCurrentView() {
        if (webView.getActivity() instanceof WebActivity) {
            webView.getActivity().finish();
        }
    }

    @Override
    public void createOrUpdateSubTapp(Tapp tapp) {
        SubTapp subTapp = new SubTapp(tapp);
        // Sub-tapps created outside SlitteActivity are marked independent, which makes
        // selectTappById open them in a WebActivity. The current tab becomes the parent, and the
        // name is built from the id, so id 7 gives "SubTapp7".
        subTapp.setIndependent(!(webView.getActivity() instanceof SlitteActivity));
        subTapp.setParentTappID(webView.getTab().getTappID());
        subTapp.setType(com.Renrivo.android.chayns.api.models.Tapp.TAPP_TYPE.URL.ordinal());
        subTapp.setName("SubTapp" +subTapp.getTappID());
        SubTappManager.getINSTANCE().addSubTapp(subTapp);
    }

    @Override
    public void createTappShortcut(String name, String icon) {
        // Shortcuts are created only from the main activity. A blank or whitespace-only name keeps
        // the tab's current text; otherwise the tab returned by getTab is renamed before the
        // shortcut is built.
        if (webView.getActivity() instanceof SlitteActivity) {
            Tab tab = webView.getTab();
            if (name != null && name.trim().length() > 0) {
                tab.setText(name);
            }
            ShortcutBuilder.createShortcut(tab, icon);
        }
    }

    @Override
    public void openExternalUrl(String url) {
        // A null URL is ignored and no tab is opened.
        if (url != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);
            builder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(webView.getActivity().getResources(), R.drawable.ic_arrow_back));
            builder.setShowTitle(true);
            builder.addDefaultShareMenuItem();
            builder.enableUrlBarHiding();
            final CustomTabsIntent customTabsIntent = builder.build();

            final Bundle headersBundle = new Bundle();
            final Uri uri = Uri.parse(url);
            // The sign-in token is only sent to the app's own site, over https.
            if (LoginManager.getInstance().getWebToken() != null && "https".equals(uri.getScheme()) && ("." + uri.getHost()).endsWith(".chayns.net")) {
                // Prefixing a dot lets both the bare domain and any subdomain match the suffix
                // check. A host that only ends in the same letters, with other characters directly
                // before the domain, does not match.
                headersBundle.putString("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
                customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headersBundle);
            }
            customTabsIntent.launchUrl(webView.getActivity(), uri);
        }
    }

    /**
     * Reads the stream to its end and returns all bytes; the caller owns and closes the stream.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        // Each read fills at most 1024 bytes, so a 2500-byte stream arrives as 1024, 1024 and 452
        // bytes, and only len bytes of each chunk are copied.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Interceptor body for the probe client in openExternalUrl. It returns a rebuilt response and
     * closes the original one. If that throws an IOException, including a socket timeout, it
     * prints the error and proceeds once more; an exception from that second attempt propagates to
     * the call's onFailure.
     */
    private Response onIntercept(Interceptor.Chain chain) throws IOException {
        Response response = null;
        try {
            response = chain.proceed(chain.request());
            // The new body keeps the original content type but contains the text of
            // response.toString() rather than the server's bytes; code and request stay as
            // received.
            Response response2 = response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.toString())).build();
            response.close();
            return response2;
        } catch (SocketTimeoutException e) {
            // handle SocketTimeout first
            e.printStackTrace();
        } catch (IOException e) {
            // handle IOException
            e.printStackTrace();
        }

        return chain.proceed(chain.request());
    }

    @Override
    public void openExternalUrl(final String siteID, String color, int colorMode, String tappIdUrl, final String title, final boolean noPushNotification) {
        if (siteID != null) {
            // tappIdUrl is appended verbatim, so it must carry its own separator.
            String url = "https://chayns.net/" + siteID;
            if (tappIdUrl != null) {
                url = url + tappIdUrl;
            }
            final String siteTitle;
            if(title == null){
                // Without a title, the app's location_name string is used.
                siteTitle = SlitteApp.getAppContext().getString(R.string.location_name);
            }else{
                siteTitle = title;
            }

            final String mainColor;
            // A colour without '#' gets one, so "FF0000" becomes "#FF0000"; null and
            // already-prefixed values stay as they are.
            if(color != null && !color.contains("#")){
                mainColor = "#" + color;
            }else{
                mainColor = color;
            }

            // One Bundle is shared by every callback path below, and later puts overwrite earlier
            // ones, such as the URL after a redirect.
            final Bundle args = new Bundle();
            args.putString("INTENT_EXTRA_URL_EXTERN", url);
            args.putString("INTENT_EXTRA_TITLE", siteTitle);
            args.putString("INTENT_MAIN_COLOR", mainColor);
            args.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
            args.putString("INTENT_SITEID", siteID);
            args.putBoolean("INTENT_NOPUSHNOTIFICATION", noPushNotification);

            // Creates OkHTTP Client obj
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Every call on this client, which uses 1-second connect and read
                            // timeouts, passes through onIntercept.
                            return onIntercept(chain);
                        }
                    })
                    .build();

            // Creates the HTTP request and builds it
            Request request = new Request.Builder().url(url).build();

            // Asynchronously performs request and returns an answer
            client.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    // Reached when the probe fails after the timeouts and retry; the site view
                    // still opens, with the URL built from the site ID. OkHttp runs this callback
                    // on a background thread.
                    SlitteActivity.getInstance().createChaynsSiteView(args);
                }

                public void onResponse(Call call, Response response) throws IOException {
                    // Only the code and the final URL are read; the body is not needed.
                    response.close();
                    // OkHttp follows redirects by default, so after a 200 response the request URL
                    // is where the site finally landed, and it replaces the built URL.
                    if (response.code() == 200) {

                        final String urlStr = response.request().url().toString();
                        args.putString("INTENT_EXTRA_URL_EXTERN", urlStr);

                        // A push entry is created only when push notifications are not turned off
                        // and none exists yet for the site. The site view is opened from the
                        // manager's callback, so the icon lookup sees the new entry.
                        if(!noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(siteID)){
                            MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
                            myChaynsPushContents.setEnabled(true);
                            myChaynsPushContents.setSiteId(siteID);
                            final MyChaynsPushData myChaynsPushData = new MyChaynsPushData(myChaynsPushContents);
                            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(myChaynsPushData, new MyChaynsPushManager.MyChaynsCallback() {
                                @Override
                                public void callbackCall() {
                                    MyChaynsPushData temp = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteID);
                                    if(temp != null) {
                                        String icon = temp.getIconUrl();
                                        if (icon != null) {
                                            // The icon is downloaded synchronously on the callback
                                            // thread. If that fails, the error is printed, no icon
                                            // is stored and the site view still opens.
                                            try (InputStream is = (InputStream) new URL(icon).getContent()) {

                                                byte[] bytes = readBytes(is);
                                                args.putByteArray("icon", bytes);
                                            } catch (Exception exc) {
                                                System.out.println("Exc=" + exc);
                                            }
                                        } else {
                                            // An entry without an icon URL stores an explicit null
                                            // icon, while a missing entry leaves the "icon" key
                                            // absent.
                                            args.putByteArray("icon", null);
                                        }
                                    }

                                    SlitteActivity.getInstance().createChaynsSiteView(args);
                                }
                            });
                        }else{
                            // The entry already exists or pushes are turned off, so the icon
                            // lookup runs at once without registering anything.
                            MyChaynsPushData temp = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteID);
                            if(temp != null) {
                                String icon = temp.getIconUrl();
                                if (icon != null) {
                                    try (InputStream is = (InputStream) new URL(icon).getContent()) {

                                        byte[] bytes = readBytes(is);
                                        args.putByteArray("icon", bytes);
                                    } catch (Exception exc) {
                                        System.out.println("Exc=" + exc);
                                    }
                                } else {
                                    args.putByteArray("icon", null);
                                }
                            }
                            SlitteActivity.getInstance().createChaynsSiteView(args);
                        }
                    } else {
                        // Any code other than 200 opens the site view with the unprobed URL.
                        SlitteActivity.getInstance().createChaynsSiteView(args);
                    }
                }
            });
        }
    }
    @Override
    public void openInternalURL(String url, String title, boolean exclusiveView, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, final com.Renrivo.android.chayns.calls.data.Callback<String> callback) {

        Intent intent = null;
        // The WEB type opens an ExclusiveActivity when exclusiveView is set and a WebActivity
        // otherwise.
        switch (type) {
            case WEB:
                if (exclusiveView) {
                    intent = new Intent(webView.getActivity(), ExclusiveActivity.class);
                } else {
                    intent = new Intent(webView.getActivity(), WebActivity.class);
                }
                break;
        }

        // This extra is what closeCurrentView(data) checks before finishing the opened activity.
        intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
        String text = SlitteApp.getAppContext().getString(R.string.location_name);
        if (title != null) {
            text = title;
        }
        intent.putExtra("INTENT_EXTRA_TITLE", text);
        intent.putExtra("INTENT_EXTRA_ICON", webView.getTab().getIcon());

        // The close callback is registered before the activity starts, so the response sent when
        // the internal view closes reaches the caller.
        webView.setCallback(ChaynsWebViewCallback.CLOSE_INTERNAL, new IValueCallback<String>() {
            @Override
            public void callback(String internalURLCloseResponse) {
                callback.callback(internalURLCloseResponse);
            }
        });

        // Only BOTTOM adds an extra; every other animation leaves the opened activity at its
        // default.
        switch (animation) {
            default:
                break;
            case BOTTOM:
                intent.putExtra("INTENT_EXTRA_ANIMATION_BOTTOM", true);
                break;
        }

        webView.getActivity().startActivityForResult(intent, INTERNAL_URL_CLOSE_RESULT);
    }

    @Override
    public void showVideo(String videoUrl) {

        Intent intent = new Intent(webView.getActivity(), FullScreenVideoActivity.class);
        intent.putExtra("INTENT_EXTRA_URL", Uri.parse(videoUrl).toString());
        webView.getActivity().startActivity(intent);

    }

    @Override
    public void refreshView(int type, boolean clearCache) {
        if (clearCache) {
            // Clearing first makes the following reload fetch fresh content instead of cached
            // files.
            webView.clearCache(true);
        }
        webView.reload();
    }

    @Override
    public void vibrate(long[] pattern) {
        try {
            Vibrator v = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            // -1: play the pattern once without repeating
            v.vibrate(pattern, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void showMyChaynsNotificationsDialog(final String siteId, String locationId) {
        if(siteId != null){
            int noOfVisits = Preferences.getPreference(webView.getActivity(), siteId, 0);

            noOfVisits++;

            System.out.println("noOfVisits: " + noOfVisits + ", siteId:" + siteId);

            MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
            if(myChaynsPushData != null){
                // The notification event is posted only when a push entry exists for the site and
                // its enabled flag is false; without an entry nothing happens.
                boolean noPushNotification = myChaynsPushData.getEnabled();
                if(!noPushNotification){
                    // A Handler created this way uses the calling thread's Looper, so the event is
                    // posted on that thread 2000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getInstance().post(new OnShowMyChaynsPushNotification(siteId));
                        }
                    }, 2000);
                }
            }
        }
    }
}
