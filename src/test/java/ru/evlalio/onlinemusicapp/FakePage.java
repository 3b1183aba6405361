package ru.evlalio.onlinemusicapp;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The site in the overlay: keeps every script that the service runs and answers the playing
 * check and the track name on the main thread, as a WebView does, and hands the keys that it leaves
 * to the view's own key listener.
 */
@Implements(WebView.class)
public class FakePage extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static String playing;
    static String trackName;
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(script.contains("'names'") ? trackName : playing);
                }
            });
        }
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        return reflector(ViewKeys.class, webView).dispatchKeyEvent(event);
    }

    @ForType(View.class)
    interface ViewKeys {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }

    static boolean clicked(String className) {
        return scripts.contains("document.getElementsByClassName('" + className + "')[0].click()");
    }
}
