/*
 * Secondary web activity opened by intent: shows a serialized Tab if one is passed, otherwise
 * builds a URL-type tab from the title, address and icon extras, then puts the tab's icon in the
 * action bar.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Shows a sub-tapp (INTENT_EXTRA_TAPP) or an address (INTENT_EXTRA_URL_EXTERN) with the title and
 * icon extras in its bar.
 */
public class WebActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("INTENT_EXTRA_ANIMATION_BOTTOM", false)) {
            // Slides in from the bottom; 0 means no exit animation for the screen beneath.
            overridePendingTransition(R.anim.slide_in_bottom, 0);
        }
        Tab tab = (Tab) intent.getSerializableExtra("INTENT_EXTRA_TAPP");
        if (tab == null) {
            // Fallback tab with tapp id 0, no name and URL's ordinal as type.
            tab = new Tab(0, null, intent.getStringExtra("INTENT_EXTRA_TITLE"), intent.getStringExtra("INTENT_EXTRA_URL_EXTERN"),
                    intent.getIntExtra("INTENT_EXTRA_ICON", 0), Tapp.TAPP_TYPE.URL.ordinal());
        }
        showTab(tab, null);
        // Icon id 0 means the tab has none, so the bar keeps its default look.
        if (getActionBar() != null && tab.getIcon() != 0) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setIcon(tab.getIcon());
        }
    }
}
