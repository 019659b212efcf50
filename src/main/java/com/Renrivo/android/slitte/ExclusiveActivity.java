package com.Renrivo.android.slitte;

/**
 * A WebActivity without a bar (its theme in the manifest), for exclusive views.
 */
public class ExclusiveActivity extends WebActivity {
}
