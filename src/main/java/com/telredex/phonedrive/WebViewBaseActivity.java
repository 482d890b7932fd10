/*
 * Fills the screen with one WebView, choosing the light theme and the stored language before
 * anything is built, and closes when Up is pressed.
 */
package com.telredex.phonedrive;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.telredex.phonedrive.utils.LocaleHelper;

/**
 * An activity that shows one WebView, wv, as its whole content.
 */
public class WebViewBaseActivity extends AppCompatActivity {
    protected WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate, or the window and action bar keep the default
        // theme.
        if (new SettingsParameter(this).getLightMode()) {
            setTheme(R.style.AppThemeIntentLight);
        }
        super.onCreate(savedInstanceState);

        wv = new WebView(this);
        // Lets the view load file: URLs, as for files on the device.
        wv.getSettings().setAllowFileAccess(true);
        setContentView(wv);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    // Allow Up button
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
