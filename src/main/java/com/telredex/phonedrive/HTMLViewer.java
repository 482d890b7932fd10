package com.telredex.phonedrive;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class HTMLViewer extends WebViewBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is treated as an absolute path and turned into an encoded file URL, so that
        // '#', '?' and '%' stay part of the name. Its last segment becomes the title when none is
        // given.
        final String file = Uri.fromFile(new File(getIntent().getStringExtra("file"))).toString();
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
