package com.telredex.phonedrive;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class HTMLViewer extends WebViewBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is treated as an absolute path and turned into a file URL. Its last segment
        // becomes the title when none is given.
        final String file = "file://" + getIntent().getStringExtra("file");
        String title = getIntent().getStringExtra("title");

        if (title != null && !title.isEmpty())
            setTitle(title);
        else
            setTitle(Uri.parse(file).getLastPathSegment());

        Handler handler = new Handler(Looper.getMainLooper());

        // Loading is delayed by 200 ms on the main thread instead of running directly in onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl(file);
            }
        }, 200);
    }
}
