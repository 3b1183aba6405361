/*
 * Drives ServiceWithWebView through RunningApp and FakePage to check its player notification. It
 * checks when the service goes foreground, which of play or pause it shows, the track name it
 * copies from the page, the page clicks that its buttons and headset keys cause, and when leaving
 * the app, closing or removing the task ends it. Each test sets FakePage.playing or trackName and
 * then lets the main looper run, so the service's delayed checks and the page's posted answers
 * arrive before the asserts.
 */
package ru.evlalio.onlinemusicapp;

import android.app.Notification;
import android.content.Intent;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.norvaza.onlinemusicapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class PlayerNotificationTest {
    @Test
    public void goesForegroundOncePlayingIsSeenAndFollowsThePage() {
        RunningApp app = new RunningApp("true");

        Notification notification = shadowOf(app.service.get()).getLastForegroundNotification();
        assertEquals("channel-01", notification.getChannelId());
        assertEquals(R.layout.player_notification, notification.contentView.getLayoutId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // These are the page's answers to the playing check. Only "true" hides Play, and "null"
        // keeps the state from before: after "false" Play stays shown, and after "true" Pause
        // stays shown.
        String[] answers = {"false", "null", "true", "null"};
        int[] playVisibility = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < answers.length; i++) {
            FakePage.playing = answers[i];
            app.touch();
            View controls = app.notificationView();
            // The answer is the assertion message, so a failure names the page reply that broke
            // it.
            assertEquals(answers[i], playVisibility[i], controls.findViewById(R.id.button_play).getVisibility());
            assertEquals(answers[i], playVisibility[i] == View.GONE ? View.VISIBLE : View.GONE,
                    controls.findViewById(R.id.button_pause).getVisibility());
        }

        // Two more updates must leave the parcel size of the content view unchanged, so each
        // update replaces the views instead of adding to them.
        int size = parcelSize(app.notification().contentView);
        app.touch();
        app.touch();
        assertEquals("updates do not pile up in the notification", size, parcelSize(app.notification().contentView));
    }

    @Test
    public void showsTheTrackNameThatThePageGives() {
        RunningApp app = new RunningApp("true");

        // The page answers with a quoted string with backslash escapes, and the notification must
        // show it decoded, as Artist "Song".
        FakePage.trackName = "\"Artist \\\"Song\\\"\"";
        app.touch();
        assertEquals("Artist \"Song\"", trackName(app));

        // An undefined answer must show as empty text.
        FakePage.trackName = "undefined";
        app.touch();
        assertEquals("", trackName(app));

        // The other version's service posts the same notification id.
        FakePage.trackName = "\"Song\"";
        // Notification 1 is read again after the com.norvaza ServiceWithWebView is created and the
        // looper runs, and it must still carry the page's latest name, Song.
        Robolectric.buildService(com.norvaza.onlinemusicapp.ServiceWithWebView.class).create();
        shadowMainLooper().idle();
        assertEquals("Song", trackName(app));
    }

    @Test
    public void buttonsClickThePageAndCloseEndsTheNotification() {
        RunningApp app = new RunningApp("true");
        View controls = app.notificationView();

        // The two arrays run in parallel: each notification button must click the page element
        // whose class sits at the same index.
        int[] buttons = {R.id.button_play, R.id.button_pause, R.id.button_next, R.id.button_prev};
        String[] pageButtons = {"play-track", "pause-track", "next-track", "previous-track"};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing the scripts before each click keeps an earlier click from satisfying the
            // check.
            FakePage.scripts.clear();
            controls.findViewById(buttons[i]).performClick();
            shadowMainLooper().idle();
            assertTrue(pageButtons[i], FakePage.clicked(pageButtons[i]));
        }

        FakePage.scripts.clear();
        FakePage.playing = "false";
        // Close pauses the page, ends foreground and removes the notification, while the service
        // itself keeps running.
        controls.findViewById(R.id.button_close).performClick();
        shadowMainLooper().idle();
        ShadowService service = shadowOf(app.service.get());
        assertTrue(FakePage.clicked("pause-track"));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
        assertFalse(service.isStoppedBySelf());
    }

    @Test
    public void leavingTheAppDropsTheNotificationOnlyWhenNothingPlays() {
        RunningApp app = new RunningApp("true");
        ShadowService service = shadowOf(app.service.get());

        // While the page reports playing, leaving the app keeps the notification.
        app.activity.pause();
        shadowMainLooper().idle();
        assertFalse(service.isForegroundStopped());

        app.activity.resume();
        FakePage.playing = "false";
        FakePage.scripts.clear();
        // With nothing playing, leaving the app ends foreground, and the page also gets a pause
        // click.
        app.activity.pause();
        shadowMainLooper().idle();
        assertTrue(service.isForegroundStopped());
        assertTrue(FakePage.clicked("pause-track"));
    }

    @Test
    public void headsetKeysSkipOnlyOnKeyUpWhileTheNotificationIsShown() {
        // Starting from "null" means that no notification is shown, so this first next key must be
        // ignored.
        RunningApp app = new RunningApp("null");
        app.broadcast(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertFalse(FakePage.clicked("next-track"));

        FakePage.playing = "true";
        app.touch();
        // A key-down for next and a key-up for play must click neither skip button.
        app.broadcast(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        app.broadcast(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertFalse(FakePage.clicked("next-track") || FakePage.clicked("previous-track"));

        app.broadcast(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(FakePage.clicked("next-track"));
        assertFalse(FakePage.clicked("previous-track"));
        app.broadcast(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertTrue(FakePage.clicked("previous-track"));
    }

    @Test
    public void touchingThePageChecksPlaying500msAfterTheFingerLifts() {
        RunningApp app = new RunningApp("null");
        FakePage.playing = "true";

        app.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // A finger held for a second triggers nothing, because the 500 ms count starts at
        // ACTION_UP. At 499 ms no notification exists yet, and at 500 ms it does.
        app.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowMainLooper().idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(app.service.get()).getLastForegroundNotification());
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertNotNull(shadowOf(app.service.get()).getLastForegroundNotification());
    }

    @Test
    public void removingTheTaskStopsTheServiceUnlessTheNotificationIsShown() {
        RunningApp app = new RunningApp("true");
        // While the notification is shown, removing the task leaves the service running. After
        // close, with nothing playing, the same call stops it.
        app.service.get().onTaskRemoved(null);
        assertFalse(shadowOf(app.service.get()).isStoppedBySelf());

        FakePage.playing = "false";
        app.broadcast(new Intent(Constants.ACTION_CLOSE));
        app.service.get().onTaskRemoved(null);
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf());
    }

    private static String trackName(RunningApp app) {
        return ((TextView) app.notificationView().findViewById(R.id.track_name)).getText().toString();
    }

    /**
     * Counts the bytes the RemoteViews take when written to a parcel, which shows whether updates
     * have piled up.
     */
    private static int parcelSize(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    /**
     * Builds a media button broadcast that carries the given key action and code.
     */
    private static Intent mediaKey(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }
}
