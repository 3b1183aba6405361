/*
 * Checks the overlay that ServiceWithWebView puts up. It covers one window with JavaScript on and
 * BASE_URL loaded, and a progress bar that follows page loads. It also covers site links kept in
 * the page and other links opened in a new task. The window must be parked while MainActivity is
 * paused and resized on configuration changes. Back handling and cleanup on destroy are checked as
 * well. Most tests start from a RunningApp whose page answers "null".
 */
package ru.evlalio.onlinemusicapp;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvaza.onlinemusicapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class ServiceWithWebViewTest {
    /**
     * The address that the overlay loads first.
     */
    private static final String BASE_URL = "https://musicportal.example/";

    @Test
    public void showsTheSiteInOneOverlayWindowWithProgress() {
        RunningApp app = new RunningApp("null");

        assertEquals(1, RunningApp.overlays().size());
        assertEquals(320, app.params().width);
        assertEquals(470 - 24, app.params().height);
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertEquals(BASE_URL, shadowOf(app.webView).getLastLoadedUrl());

        View progressBar = app.window.findViewById(R.id.progressBar);
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // The client callbacks are called directly: a page start shows the bar, and a finish hides
        // it.
        client.onPageStarted(app.webView, BASE_URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(app.webView, BASE_URL);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void setsNothingUpWhileMainActivityIsInactive() {
        // With isActive false, neither ServiceWithWebView class may add a window when created.
        MainActivity.isActive = false;
        Robolectric.buildService(ServiceWithWebView.class).create().destroy();
        Robolectric.buildService(com.norvaza.onlinemusicapp.ServiceWithWebView.class).create().destroy();
        assertTrue(RunningApp.overlays().isEmpty());
    }

    @Test
    public void loadsSiteLinksInTheOverlayAndOpensOthersOutside() {
        RunningApp app = new RunningApp("null");
        WebViewClient client = shadowOf(app.webView).getWebViewClient();

        String[] siteLinks = {"https://musicportal.example/track/1", "http://m.MusicPortal.example/a",
                "https://www.musicportal.example/"};
        for (String url : siteLinks) {
            assertTrue(client.shouldOverrideUrlLoading(app.webView, url));
            assertEquals(url, shadowOf(app.webView).getLastLoadedUrl());
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A host that only begins with the site's name, another scheme or a mailto link must go
        // out as an ACTION_VIEW intent. That intent carries FLAG_ACTIVITY_NEW_TASK, which Android
        // needs to start an activity from a service context.
        String[] otherLinks = {"https://other.example/", "https://musicportal.example.other.example/",
                "ftp://musicportal.example/", "mailto:someone@musicportal.example"};
        for (String url : otherLinks) {
            assertTrue(client.shouldOverrideUrlLoading(app.webView, url));
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // The web view still holds the last site link, so outside links never loaded into it.
        assertEquals("https://www.musicportal.example/", shadowOf(app.webView).getLastLoadedUrl());

        // With checkActivities(true), starting an activity that nothing can handle throws. Both
        // services' clients must still return true for a magnet link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "magnet:?xt=urn:btih:0"));
        Robolectric.buildService(com.norvaza.onlinemusicapp.ServiceWithWebView.class).create();
        WebView other = RunningApp.overlays().get(1).findViewById(R.id.webView);
        assertTrue(shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "magnet:?xt=urn:btih:0"));
    }

    @Test
    public void hidesTheWindowInTheBackgroundAndResizesItInTheForeground() {
        RunningApp app = new RunningApp("null");

        // Pausing the activity moves the window left by its full width, shrinks it to zero width
        // and makes it not focusable.
        app.activity.pause();
        shadowMainLooper().idle();
        assertEquals(-320, app.params().x);
        assertEquals(0, app.params().width);
        assertTrue((app.params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // A configuration change while the activity is paused must not restore the size.
        RuntimeEnvironment.setQualifiers("+land");
        app.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals("no resize while MainActivity is inactive", 0, app.params().width);

        app.activity.resume();
        shadowMainLooper().idle();
        assertEquals(0, app.params().x);
        // Resuming brings the window back at x 0 and focusable, sized for landscape. The width is
        // 470 and the height is 320 - 24, the portrait figures swapped.
        assertEquals(470, app.params().width);
        assertEquals(320 - 24, app.params().height);
        assertEquals(0, app.params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        RuntimeEnvironment.setQualifiers("+port");
        app.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(320, app.params().width);
        assertEquals(470 - 24, app.params().height);
    }

    @Test
    public void backGoesBackInThePageThenQuitsAtTheFirstPage() {
        RunningApp app = new RunningApp("null");
        ShadowWebView page = shadowOf(app.webView);
        // Two history entries let the first back step go back once instead of quitting.
        page.pushEntryToHistory(BASE_URL);
        page.pushEntryToHistory(BASE_URL + "album/1");

        app.activity.get().onBackPressed();
        shadowMainLooper().idle();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(app.service.get()).isStoppedBySelf());

        // Back acts only on key-up. Key-down stops nothing, while key-up pauses the page, stops
        // the service and finishes the activity.
        app.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shadowOf(app.service.get()).isStoppedBySelf());
        app.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowMainLooper().idle();
        assertTrue(FakePage.clicked("pause-track"));
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf());
        assertTrue(app.activity.get().isFinishing());
        Robolectric.buildService(com.norvaza.onlinemusicapp.ServiceWithWebView.class).create();
        WebView other = RunningApp.overlays().get(1).findViewById(R.id.webView);
        // The web view of the com.norvaza service must return false for a volume key, so keys
        // other than back go on to the page.
        assertFalse("other keys reach the page", other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void destroyRemovesTheWindowAndStopsListening() {
        RunningApp app = new RunningApp("null");
        // After destroy the window is gone, and an ACTION_NEXT broadcast must run no script, so
        // nothing is still listening.
        app.service.destroy();
        assertTrue(RunningApp.overlays().isEmpty());

        FakePage.scripts.clear();
        app.broadcast(new Intent(Constants.ACTION_NEXT));
        assertTrue(FakePage.scripts.isEmpty());
    }
}
