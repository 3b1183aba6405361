/*
 * Moves a page's fullscreen video view into videoLayout and hides nonVideoLayout, then undoes both
 * when the page leaves fullscreen. onShowCustomView stores the view and its CustomViewCallback.
 * onHideCustomView needs both of them to remove the view and to tell the page that the view is
 * hidden. An optional listener hears true on entering fullscreen and false on leaving it.
 */
package ru.evlalio.onlinemusicapp;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's fullscreen video in videoLayout and hides nonVideoLayout, which holds the web
 * view, until the page leaves fullscreen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;

    /**
     * Set only between onShowCustomView and onHideCustomView; null means that no video is shown.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    /**
     * Passing null turns the notices off, because both places that send a toggle check for null
     * first.
     */
    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        videoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nonVideoLayout.setVisibility(View.INVISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    /**
     * Called by the web view when the page leaves fullscreen or the video's view is dismissed.
     */
    @Override
    public void onHideCustomView() {
        // A hide with no shown video returns here, so it neither calls the page's callback nor
        // sends a false toggle.
        if (videoView == null) return;
        videoLayout.removeView(videoView);
        videoView = null;
        nonVideoLayout.setVisibility(View.VISIBLE);
        videoViewCallback.onCustomViewHidden();
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }
}
