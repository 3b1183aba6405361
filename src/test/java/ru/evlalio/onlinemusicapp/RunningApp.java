/*
 * Builds the app the way a user starts it. It resets FakePage's shared statics, grants the overlay
 * permission and sets up MainActivity. It then creates ServiceWithWebView from the very Intent the
 * activity started and finds the overlay window and its web view. The helpers read the window's
 * layout params, send broadcasts and then run the looper, lift a finger from the page, and inflate
 * notification 1. FakePage's fields are static, so each test builds a new RunningApp to reset
 * them.
 */
package ru.evlalio.onlinemusicapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.norvaza.onlinemusicapp.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The app as a user starts it: MainActivity with the overlay permission granted, then the
 * ServiceWithWebView that it started, with FakePage as the site.
 */
class RunningApp {
    /**
     * The application context, which supplies the window and notification services.
     */
    static final Context context = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    final ServiceController<ServiceWithWebView> service;
    final View window;
    final WebView webView;

    RunningApp(String playing) {
        // FakePage's statics live across tests, so they are reset before the activity or service
        // can call the page.
        FakePage.scripts.clear();
        FakePage.playing = playing;
        FakePage.trackName = "null";
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The service is built from the Intent that the activity started, so it gets the same
        // component and extras.
        Intent started = shadowOf((Application) context).getNextStartedService();
        service = Robolectric.buildService(ServiceWithWebView.class, started).create();
        window = overlays().get(0);
        webView = window.findViewById(R.id.webView);
    }

    /**
     * Only windows that contain a webView count, which lets tests find a second overlay added by
     * another service.
     */
    static List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.webView) != null) overlays.add(view);
        }
        return overlays;
    }

    WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowMainLooper().idle();
    }

    /** Lifts a finger from the page and waits the 500 ms after which the service checks it. */
    void touch() {
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowMainLooper().idleFor(Duration.ofMillis(500));
    }

    Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    View notificationView() {
        // Inflates the notification's RemoteViews into real views, so tests can read the text and
        // click the buttons.
        return notification().contentView.apply(context, null);
    }
}
