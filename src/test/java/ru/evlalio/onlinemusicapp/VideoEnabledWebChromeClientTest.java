/*
 * Takes the VideoEnabledWebChromeClient that the service set on the overlay's web view and runs
 * one fullscreen cycle on it. A show must put the given view into videoLayout and hide
 * nonVideoLayout. A hide must remove the view, show nonVideoLayout again and call the page's
 * CustomViewCallback, and the listener must record true and then false.
 */
package ru.evlalio.onlinemusicapp;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class VideoEnabledWebChromeClientTest {
    @Test
    public void showsFullscreenVideoInVideoLayoutUntilThePageLeavesIt() {
        RunningApp app = new RunningApp("null");
        VideoEnabledWebChromeClient chromeClient =
                (VideoEnabledWebChromeClient) shadowOf(app.webView).getWebChromeClient();
        // Records each fullscreen toggle in the order it arrives.
        final List<Boolean> toggles = new ArrayList<>();
        chromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                toggles.add(fullscreen);
            }
        });
        // A one-element array, so the anonymous callback can set it.
        final boolean[] pageToldHidden = {false};
        View nonVideoLayout = app.window.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = app.window.findViewById(R.id.videoLayout);
        View video = new View(RunningApp.context);

        // The client must supply a loading view for the web view to show while the video loads.
        assertNotNull(chromeClient.getVideoLoadingProgressView());
        chromeClient.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                pageToldHidden[0] = true;
            }
        });
        assertSame(video, videoLayout.getChildAt(0));
        // Only "not VISIBLE" is required, so INVISIBLE and GONE both pass.
        assertTrue(nonVideoLayout.getVisibility() != View.VISIBLE);

        chromeClient.onHideCustomView();
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, nonVideoLayout.getVisibility());
        assertTrue(pageToldHidden[0]);
        assertEquals(java.util.Arrays.asList(true, false), toggles);
    }
}
