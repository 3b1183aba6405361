package ru.evlalio.onlinemusicapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of window_layout. Its fullscreen video is shown by VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
