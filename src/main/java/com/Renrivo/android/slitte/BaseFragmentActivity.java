/*
 * Base activity that fills its screen with one ChaynsWebView, loads a tab's address into it with
 * optional query params, and routes results back into the view. Results from a child started with
 * INTERNAL_URL_CLOSE_RESULT come through onActivityResult and go to the view's CLOSE_INTERNAL
 * callback. Permission results go on to PermissionManager. Subclasses may call showTab only after
 * this onCreate has made the view.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;

/**
 * Base of the app's activities: shows a tab in its ChaynsWebView and hands results back to the
 * page that opened a view.
 */
public class BaseFragmentActivity extends Activity {
    /**
     * Extra key shared by setChaynsCallResultData, which writes it in the child, and
     * onActivityResult, which reads it in the parent.
     */
    private static final String INTENT_EXTRA_RESULT = "INTENT_EXTRA_RESULT";
    protected ChaynsWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new ChaynsWebView(this);
        setContentView(webView);
    }

    protected void showTab(Tab tab, String params) {
        String url = tab.getUrl();
        if (!TextUtils.isEmpty(params)) {
            // Joins with "&" when the URL already has a query, e.g. "a?x=1" plus "y=2" gives
            // "a?x=1&y=2", otherwise with "?".
            url += (url.contains("?") ? "&" : "?") + params;
        }
        // The view keeps the tab so SlitteActivity can restore the bar title from it later.
        webView.setTab(tab);
        webView.loadUrl(url);
        setTitle(tab.getText());
    }

    public void setChaynsCallResultData(CloseInternalURLCall.CloseInternalURLCallData data) {
        setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_RESULT, data.getData()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data means the child finished without setting a result, and then nothing is
        // delivered.
        if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && data != null) {
            webView.callback(ChaynsWebViewCallback.CLOSE_INTERNAL, data.getStringExtra(INTENT_EXTRA_RESULT));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Destroying the view also takes it off the event bus, so Bluetooth events stop reaching
        // it.
        webView.destroy();
        super.onDestroy();
    }
}
