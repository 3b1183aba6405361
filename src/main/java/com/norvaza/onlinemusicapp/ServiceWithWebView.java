/*
 * Keeps a WebView for the music site in a full-screen system overlay window and mirrors the page's
 * playback in an ongoing foreground notification. The window is built only in onCreate, and only
 * while MainActivity.isActive is true. From then on stateReceiver drives everything: the
 * activity's foreground, background and back broadcasts, the notification's button broadcasts and
 * media keys. Commands reach the page as injected JavaScript clicks. State comes back through
 * evaluateJavascript callbacks, chained as checkIsWebViewPlaying, then startForeground or
 * updateNotification, then the track-name fetch. The shared isForeground flag decides whether
 * notification updates are posted.
 */
package com.norvaza.onlinemusicapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.Locale;

import ru.evlalio.onlinemusicapp.Helper;
import ru.evlalio.onlinemusicapp.VideoEnabledWebChromeClient;
import ru.evlalio.onlinemusicapp.VideoEnabledWebView;

public class ServiceWithWebView extends Service {

    private static final String TAG = "ServiceWithWebViewTag";

    /**
     * Non-null only after onCreate built the overlay; onDestroy relies on that to know whether a
     * window exists to remove.
     */
    private WindowManager windowManager;
    private VideoEnabledWebView webView;
    /**
     * Shared by onCreate and stateReceiver: the receiver edits x, flags and size in place and
     * reapplies them with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private View windowView;

    private VideoEnabledWebChromeClient webChromeClient;

    private NotificationManager mNotificationManager;
    private RemoteViews mContentView;
    /**
     * Null until showNotification first runs; updateNotification and updateNotificationTrackName
     * do nothing while it is null.
     */
    private NotificationCompat.Builder mBuilder;
    private int mNotificationId;

    /**
     * True from startForeground() until stopForeground(). It gates notification updates and
     * whether media keys act.
     */
    private boolean isForeground = false;
    /**
     * Last known playback state, reused when only the title changes so the current play or pause
     * button stays shown.
     */
    private boolean isPlaying = true;
    private String trackName = "";

    /**
     * Handles both the activity's lifecycle broadcasts and the notification's button broadcasts.
     * Every action except the back button ends with a fresh playback check, so the notification
     * follows the page.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: act:" + action);
            if (action != null) {
                switch (action) {
                    case Constants.ACTION_WENT_BACKGROUND:
                        // Moves the window one screen width off to the left instead of removing
                        // it, so the WebView and its audio stay alive. FLAG_NOT_FOCUSABLE then
                        // lets key input reach the app in front.
                        layoutParams.x = -Helper.getScreenWidth();
                        // Drops the notification if the page is not playing when the app goes to
                        // the background.
                        checkIsWebViewPlayingOnHomeButton();
                        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        windowManager.updateViewLayout(windowView, layoutParams);
                        break;
                    case Constants.ACTION_WENT_FOREGROUND:
                        // Returns the window to x = 0 and clears FLAG_NOT_FOCUSABLE so the
                        // WebView's back-key listener receives keys again.
                        layoutParams.x = 0;
                        layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        windowManager.updateViewLayout(windowView, layoutParams);
                        break;
                    case Intent.ACTION_CONFIGURATION_CHANGED:
                        // Resizes only while the activity is visible; in the background the window
                        // keeps its old size off screen.
                        if (MainActivity.isActive){
                            layoutParams.width = Helper.getScreenWidth();
                            layoutParams.height = Helper.getScreenHeight() - Helper.getStatusBarHeight(ServiceWithWebView.this);
                            windowManager.updateViewLayout(windowView, layoutParams);
                        }
                        break;
                    case Constants.ACTION_BACK_BUTTON:
                        webViewBackPressed();
                        // Returns instead of breaking, so no playback check runs after
                        // webViewBackPressed may have stopped the service and unregistered this
                        // receiver.
                        return;
                    case Constants.ACTION_PLAY:
                        webViewPressPlayButton();
                        break;
                    case Constants.ACTION_PAUSE:
                        webViewPressPauseButton();
                        break;
                    case Constants.ACTION_NEXT:
                        webViewPressNextButton();
                        break;
                    case Constants.ACTION_PREV:
                        webViewPressPrevButton();
                        break;
                    case Constants.ACTION_CLOSE:
                        stopForeground();
                        break;
                    case Intent.ACTION_MEDIA_BUTTON:
                        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Acts on key release only, so a press that delivers a down and an up
                        // event skips just one track. Media keys do nothing while no notification
                        // is showing.
                        if (event.getAction() == KeyEvent.ACTION_UP){
                            if (isForeground) {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                    webViewPressPrevButton();
                                }
                                if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                    webViewPressNextButton();
                                }
                            }
                        }

                        break;
                }
                checkIsWebViewPlaying();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Everything below, including registering the receiver, is skipped when the activity is
        // not active, which leaves windowManager, webView and layoutParams null.
        if (MainActivity.isActive) {
            Log.d(TAG, "onCreate: ");
            final int windowType;
            // FLAG_NOT_TOUCH_MODAL passes touches outside this window on to the windows behind it.
            final int flags =  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
            // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; older
            // versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    windowType, flags, PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            // The MATCH_PARENT size is replaced by explicit screen dimensions, with the status bar
            // height subtracted from the height.
            layoutParams.width = Helper.getScreenWidth();
            layoutParams.height = Helper.getScreenHeight() - Helper.getStatusBarHeight(this);

            windowView = LayoutInflater.from(this).inflate(R.layout.window_layout, null, false);

            webView = windowView.findViewById(R.id.webView);

            initChromeClient();

            // Back from the WebView itself; keys arrive only while the window is focusable, which
            // is while the app is in the foreground.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        webViewBackPressed();
                        return true;
                    }
                    return false;
                }
            });
            String url = this.getString(R.string.base_url);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Both branches return true, so the WebView never navigates on its own. Portal
                    // hosts load here, and any other URL goes to an external app. If no app can
                    // open it, the exception is printed and nothing happens.
                    if (isPortalUrl(url)) {
                        view.loadUrl(url);
                        view.getSettings().setJavaScriptEnabled(true);
                    } else {
                        // the view's context is this service, so a new task is needed
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        catch (ActivityNotFoundException e){
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    windowView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    windowView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Re-reads the playback state half a second after a finger lifts, giving a
                        // tap on the page's play or pause button time to take effect. Returning
                        // false lets the WebView handle the touch as usual.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkIsWebViewPlaying();
                            }
                        }, 500);
                    }

                    return false;
                }
            });

            webView.loadUrl(url);
            windowManager.addView(windowView, layoutParams);

            // Registered as global broadcasts, so both the activity's sendBroadcast calls and the
            // notification's PendingIntents reach stateReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.ACTION_WENT_BACKGROUND);
            filter.addAction(Constants.ACTION_WENT_FOREGROUND);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            filter.addAction(Constants.ACTION_BACK_BUTTON);
            filter.addAction(Constants.ACTION_PLAY);
            filter.addAction(Constants.ACTION_PAUSE);
            filter.addAction(Constants.ACTION_PREV);
            filter.addAction(Constants.ACTION_NEXT);
            filter.addAction(Constants.ACTION_CLOSE);
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            registerReceiver(stateReceiver, filter);

            checkIsWebViewPlaying();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        return null;
    }

    /**
     * Decides by host alone, ignoring case: the host must equal musicportal.example or end in
     * .musicportal.example. So m.musicportal.example passes, while notmusicportal.example fails
     * because the suffix includes the dot. A null URL, or one without a host, returns false and is
     * handed to an external app.
     */
    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("musicportal.example") || host.endsWith(".musicportal.example");
    }

    /**
     * Passes the video client the window's normal and video layouts plus a separate loading view.
     * The progress and fullscreen callbacks are overridden with empty bodies.
     */
    private void initChromeClient(){
        View nonVideoLayout = windowView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = windowView.findViewById(R.id.videoLayout);
        View loadingView = LayoutInflater.from(this).inflate(R.layout.view_loading_video, null);

        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
            }
        });
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Builds the notification only on the first call of a foreground period; later calls return at
     * once until stopForeground() clears the flag.
     */
    private void startForeground(){
        if (!isForeground) {
            isForeground = true;
            showNotification(this, new Intent(this, MainActivity.class));
        }
    }

    /**
     * Pauses the page, then calls the framework's stopForeground(boolean) rather than this method
     * again; true removes the notification. Unlike startForeground() it has no guard, so it runs
     * even when already stopped.
     */
    private void stopForeground(){
        isForeground = false;
        webViewPressPauseButton();
        stopForeground(true);
    }

    /**
     * Each button method clicks the first element with the given class and ignores the result, so
     * a missing element has no effect on the Java side.
     */
    private void webViewPressPlayButton(){
        String javaScriptCode = "document.getElementsByClassName('play-track')[0].click()";
        webView.evaluateJavascript(javaScriptCode, null);
    }

    private void webViewPressPauseButton(){
        String javaScriptCode = "document.getElementsByClassName('pause-track')[0].click()";
        webView.evaluateJavascript(javaScriptCode, null);
    }

    private void webViewPressNextButton(){
        String javaScriptCode = "document.getElementsByClassName('next-track')[0].click()";
        webView.evaluateJavascript(javaScriptCode, null);
    }

    private void webViewPressPrevButton(){
        String javaScriptCode = "document.getElementsByClassName('previous-track')[0].click()";
        webView.evaluateJavascript(javaScriptCode, null);
    }

    /**
     * evaluateJavascript hands back results JSON-encoded, so a title arrives as a quoted string
     * and JSONTokener strips the quotes and escapes. The strings null and undefined clear the
     * name, and text that fails to parse is used raw.
     */
    private void getAndUpdateNotificationTrackName(){
        String javaScriptCode = "document.getElementsByClassName('names')[0].childNodes[1].textContent";
        webView.evaluateJavascript(javaScriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!value.equals("null") && !value.equals("undefined")){
                    // the value comes JSON-encoded
                    try {
                        updateNotificationTrackName((String) new JSONTokener(value).nextValue());
                    }
                    catch (JSONException e){
                        updateNotificationTrackName(value);
                    }
                }
                else{
                    updateNotificationTrackName("");
                }
            }
        });
    }

    /**
     * A hidden play button means the page is playing. True updates the notification, or creates
     * one through startForeground() if none is showing. False only updates an existing
     * notification, and any other result leaves the state alone. The title is fetched after every
     * check, so a freshly created notification gets its track name right away.
     */
    private void checkIsWebViewPlaying(){
        String javaScriptCode = "document.getElementsByClassName('play-track')[0].classList.contains('hidden')";
        webView.evaluateJavascript(javaScriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value.equals("true")) {
                    // play is hidden -> is playing
                    if (isForeground) {
                        updateNotification(true);
                    }
                    else{
                        startForeground();
                    }
                }
                else if (value.equals("false")){
                    // play not hidden -> is not playing
                    if (isForeground) {
                        updateNotification(false);
                    }
                }
                getAndUpdateNotificationTrackName();
            }
        });
    }

    /**
     * Runs when the app goes to the background. Any result other than true, whether paused or
     * unreadable, stops foreground and removes the notification; a playing page keeps it.
     */
    private void checkIsWebViewPlayingOnHomeButton(){
        String javaScriptCode = "document.getElementsByClassName('play-track')[0].classList.contains('hidden')";
        webView.evaluateJavascript(javaScriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!value.equals("true")){
                    // play not hidden -> is not playing
                    if (isForeground) {
                        stopForeground();
                    }
                }
            }
        });
    }

    /**
     * Steps back in web history when possible. Otherwise it quits: it pauses, removes the
     * notification, stops the service, unregisters the receiver, and sends ACTION_QUIT locally so
     * MainActivity finishes.
     */
    private void webViewBackPressed(){
        Log.d(TAG, "webViewBackPressed: ");
        if (webView.canGoBack()){
            Log.d(TAG, "webViewBackPressed: WV goes back");
            webView.goBack();
        }
        else{
            Log.d(TAG, "webViewBackPressed: Quit");
            webViewPressPauseButton();
            stopForeground(true);
            stopSelf();
            try {
                unregisterReceiver(stateReceiver);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_QUIT));
        }

    }


    /**
     * Creates the channel on Android O and later with sound, lights and vibration off. It then
     * builds the ongoing notification around fresh button views and calls the framework's
     * startForeground(int, Notification) to put the service in the foreground.
     */
    public void showNotification(Context context, Intent intent) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationId = 1;
        String channelId = "channel-01";
        String channelName = "Channel Name";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, importance);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // updates start from a copy of these views, so that they do not pile up
        mContentView = prepareRemoteViews();
        // Reset to playing because startForeground(), the caller here, is reached only when a
        // check found the page playing.
        isPlaying = true;

        mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .setContent(mContentView)
                .setCustomBigContentView(mContentView);

        setPriority(mBuilder);

        // Tapping the notification reopens MainActivity through a task stack. FLAG_UPDATE_CURRENT
        // reuses request code 0 and refreshes an existing PendingIntent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        startForeground(mNotificationId, mBuilder.build());
    }

    /**
     * Clones the base views in mContentView and writes the title. Pause is shown while playing and
     * play while paused. The notification is reposted under the same id so it is replaced rather
     * than added.
     */
    private void updateNotification(boolean isPlaying){
        if (mBuilder != null) {
            this.isPlaying = isPlaying;
            RemoteViews views = mContentView.clone();
            views.setCharSequence(R.id.track_name, "setText", trackName);
            if (isPlaying) {
                views.setInt(R.id.button_play, "setVisibility", View.GONE);
                views.setInt(R.id.button_pause, "setVisibility", View.VISIBLE);
            }
            else {
                views.setInt(R.id.button_play, "setVisibility", View.VISIBLE);
                views.setInt(R.id.button_pause, "setVisibility", View.GONE);
            }
            mBuilder.setContent(views).setCustomBigContentView(views);
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
    }

    private void updateNotificationTrackName(String name){
        // Runs only while in the foreground, so a title arriving after stopForeground() cannot
        // repost a removed notification even though mBuilder is still set. Otherwise the name is
        // dropped and trackName keeps its old value.
        if (mBuilder != null && isForeground) {
            trackName = name;
            updateNotification(isPlaying);
        }
    }

    /**
     * Each button sends its own action as a broadcast to stateReceiver. All five use request code
     * 0, but their actions differ, so the PendingIntents stay distinct and FLAG_CANCEL_CURRENT on
     * one does not cancel another.
     */
    private RemoteViews prepareRemoteViews() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.player_notification);
        PendingIntent pendingIntent;

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_PLAY), PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.button_play, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_PAUSE), PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.button_pause, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_PREV), PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.button_prev, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_NEXT), PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.button_next, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_CLOSE), PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.button_close, pendingIntent);

        return contentView;
    }

    /**
     * From Lollipop on, shows the whole notification on the lock screen at low priority with an
     * empty vibration pattern. Returns the same builder, which the caller ignores.
     */
    private static NotificationCompat.Builder setPriority(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVibrate(new long[0]);
        }
        return builder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is swiped away, the service stops unless it is in the foreground, so
        // playback with a notification showing goes on.
        if (!isForeground) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // windowManager is set only when onCreate built the overlay, so a service started while
        // the activity was inactive skips the removal.
        if (windowManager != null) {
            windowManager.removeView(windowView);
            webView.destroy();
        }
        // The receiver may never have been registered, or webViewBackPressed may already have
        // unregistered it; the resulting exception is caught and printed.
        try {
            unregisterReceiver(stateReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
