/*
 * Runs the music site in a full-screen WebView that sits in a system overlay window owned by a
 * service, so playback can go on without the activity on screen. onCreate builds the window, loads
 * the base URL and registers one receiver. Its broadcasts move or resize the window, or click the
 * site's player controls through injected JavaScript. After most events and after each tap, the
 * page is asked whether its play button is hidden. A playing page puts the service in the
 * foreground with a custom notification, which is then refreshed with the play state and track
 * name. A back press with no web history pauses the page, drops the notification, stops the
 * service and sends ACTION_QUIT.
 */
package ru.evlalio.onlinemusicapp;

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

import com.google.android.gms.ads.AdView;
import com.norvaza.onlinemusicapp.MainActivity;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.Locale;

public class ServiceWithWebView extends Service {
    private static final String TAG = "ServiceWithWebViewTag";
    private WindowManager windowManager;
    /**
     * Set in onCreate and changed in place by the receiver before each updateViewLayout call.
     */
    private WindowManager.LayoutParams layoutParams;
    private View windowView;
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private AdView mAdView;

    private RemoteViews contentView;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set to 1 in showNotification, and reused by updateNotification so that notify replaces the
     * foreground notification instead of adding a second one.
     */
    private int notificationId;

    /**
     * True between the private startForeground and stopForeground. It gates notification updates
     * and media-key handling, and decides whether onTaskRemoved stops the service.
     */
    private boolean isForeground = false;
    /**
     * Last play state drawn into the notification, reused by updateNotificationTrackName so a name
     * change leaves the buttons as they are.
     */
    private boolean isPlaying = true;
    /**
     * Drawn into every notification update, and empty until the page reports a name.
     */
    private String trackName = "";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null means no client can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Without an active activity nothing is set up: the window, web view and layout fields
        // stay null and no receiver is registered.
        if(!MainActivity.isActive)
            return;

        Log.d(TAG, "onCreate: ");
        int windowType;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach what lies behind it.
        // FLAG_NOT_FOCUSABLE is left off so the web view can take key input such as back; the
        // receiver toggles it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        // Anchored top-left so x and y are offsets from the screen corner. The height leaves room
        // for the status bar: a 1920 px screen with a 63 px status bar gives 1857.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = Helper.getScreenWidth();
        layoutParams.height = Helper.getScreenHeight() - Helper.getStatusBarHeight(this);

        // Inflated without a parent because the window manager, not a view group, hosts this view.
        windowView = LayoutInflater.from(this).inflate(R.layout.window_layout, null, false);
        webView = windowView.findViewById(R.id.webView);
        // Must come after webView is found, since the chrome client is handed webView and layouts
        // taken from windowView.
        initChromeClient();

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of back is consumed, so one press navigates once; other keys
                // fall through to the web view.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    webViewBackPressed();
                    return true;
                } else
                    return false;

            }
        });

        final String baseUrl = getString(R.string.base_url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the base site's domain load in place; other links go to whatever app
                // handles ACTION_VIEW.
                if (url != null && isSiteUrl(url, baseUrl)) {
                    view.loadUrl(url);
                    view.getSettings().setJavaScriptEnabled(true);
                    return true;
                } else {
                    // The web view lives in a service, so a new task is needed to open the browser
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // True in both branches, so the web view never loads an off-site link itself.
                    return true;
                }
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
            public boolean onTouch(View view, MotionEvent event) {
                // When a tap ends, the page is checked again 500 ms later, giving the site's click
                // handlers time to swap its play and pause buttons. Returning false still lets the
                // web view handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkIsWebViewPlaying();
                        }
                    }, 500);
                }
                return false;
            }
        });

        webView.loadUrl(baseUrl);

        windowManager.addView(windowView, layoutParams);
        initReceiver();
    }

    private static boolean isSiteUrl(String url, String baseUrl) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String baseHost = Uri.parse(baseUrl).getHost();
        // A relative or opaque URL has no host, so it is rejected here.
        if (scheme == null || host == null || baseHost == null) return false;
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return false;
        host = host.toLowerCase(Locale.ROOT);
        baseHost = baseHost.toLowerCase(Locale.ROOT);
        if (baseHost.startsWith("www.")) baseHost = baseHost.substring(4);
        return host.equals(baseHost) || host.endsWith("." + baseHost);
    }

    /**
     * Handles every action added in initReceiver; after each one except back and a null action, it
     * re-reads the play state so the notification follows the page.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "onReceive: act:" + action);
            if (action == null) return;
            switch (action) {
                case Constants.ACTION_WENT_BACKGROUND:
                    // Moves the window a full screen width past the left edge with zero width, so
                    // the web view stays alive and playing while nothing shows. FLAG_NOT_FOCUSABLE
                    // lets key input go to other windows.
                    layoutParams.x = -Helper.getScreenWidth();
                    layoutParams.width = 0;

                    // If the page is not playing when the app leaves the screen, the notification
                    // is dropped.
                    checkIsWebViewPlayingOnHomeButton();

                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    windowManager.updateViewLayout(windowView, layoutParams);
                    break;

                case Constants.ACTION_WENT_FOREGROUND:
                    // Restores the size from onCreate, measuring the screen again, and clears
                    // FLAG_NOT_FOCUSABLE so back presses reach the web view again.
                    layoutParams.x = 0;
                    layoutParams.width = Helper.getScreenWidth();
                    layoutParams.height = Helper.getScreenHeight() - Helper.getStatusBarHeight(ServiceWithWebView.this);

                    layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    windowManager.updateViewLayout(windowView, layoutParams);
                    break;

                case Intent.ACTION_CONFIGURATION_CHANGED:
                    // Resizes only while MainActivity.isActive is set; otherwise the window keeps
                    // its size, such as the zero width set when the app goes to the background.
                    if(!MainActivity.isActive) break;
                    layoutParams.width = Helper.getScreenWidth();
                    layoutParams.height = Helper.getScreenHeight() - Helper.getStatusBarHeight(ServiceWithWebView.this);

                    windowManager.updateViewLayout(windowView, layoutParams);
                    break;

                case Constants.ACTION_BACK_BUTTON:
                    webViewBackPressed();
                    // Returns rather than breaks, which skips the play-state check below, because
                    // this back press may have stopped the service.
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
                    // Only key releases count, and only while the notification shows; only
                    // previous and next are mapped.
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if(isForeground) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                                webViewPressPrevButton();
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)
                                webViewPressNextButton();
                        }
                    }
                    break;

            }

            checkIsWebViewPlaying();
        }
    };

    /**
     * Registered directly on the service, not through LocalBroadcastManager, since the
     * notification's PendingIntents and the system's configuration and media-button broadcasts
     * arrive as ordinary broadcasts.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Constants.ACTION_WENT_BACKGROUND);
        intentFilter.addAction(Constants.ACTION_WENT_FOREGROUND);
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

        intentFilter.addAction(Constants.ACTION_BACK_BUTTON);

        intentFilter.addAction(Constants.ACTION_PLAY);
        intentFilter.addAction(Constants.ACTION_PAUSE);
        intentFilter.addAction(Constants.ACTION_PREV);
        intentFilter.addAction(Constants.ACTION_NEXT);
        intentFilter.addAction(Constants.ACTION_CLOSE);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        this.registerReceiver(stateReceiver, intentFilter);
        // One check at setup brings the notification into step with the page.
        checkIsWebViewPlaying();
    }

    /**
     * Videos
     */
    private void initChromeClient() {
        // Both layouts and a loading view go to VideoEnabledWebChromeClient. The progress and
        // full-screen callbacks are empty, so only the WebViewClient drives the progress bar.
        View nonVideoLayout = windowView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = windowView.findViewById(R.id.videoLayout);
        View loadingView = LayoutInflater.from(this).inflate(R.layout.view_loading_video, null);
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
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
     * Guarded by isForeground, so repeated playing reports build the notification once; tapping it
     * opens MainActivity.
     */
    private void startForeground() {
        if (!isForeground) {
            isForeground = true;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            showNotification(this, notificationIntent);
        }
    }

    /**
     * isForeground is cleared so a later playing report can start the notification again. The page
     * is paused before the notification goes, so no sound plays with no control left.
     */
    private void stopForeground() {
        isForeground = false;
        webViewPressPauseButton();
        stopForeground(true);
    }

    /**
     * Clicks the first element with class play-track; the next three methods do the same for
     * pause-track, next-track and previous-track. With no callback, a missing element fails only
     * inside the page's JavaScript.
     */
    private void webViewPressPlayButton() {

        String jsScript = "document.getElementsByClassName('play-track')[0].click()";
        webView.evaluateJavascript(jsScript, null);

    }

    private void webViewPressPauseButton() {

        String jsScript = "document.getElementsByClassName('pause-track')[0].click()";
        webView.evaluateJavascript(jsScript, null);

    }

    private void webViewPressNextButton() {

        String jsScript = "document.getElementsByClassName('next-track')[0].click()";

        webView.evaluateJavascript(jsScript, null);

    }

    private void webViewPressPrevButton() {

        String jsScript = "document.getElementsByClassName('previous-track')[0].click()";

        webView.evaluateJavascript(jsScript, null);

    }

    private void getAndUpdateNotificationTrackName() {

        // The callback receives the result JSON-encoded, so a name is decoded before it is shown.
        // "null" or "undefined" are shown as an empty name.
        String jsScript = "document.getElementsByClassName('names')[0].childNodes[1].textContent";
        // Reads the text of the second child node of the first element with class names.
        webView.evaluateJavascript(jsScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (s.equals("null") || s.equals("undefined")) {
                    updateNotificationTrackName("");
                } else {
                    try {
                        // A raw result of "Track A", quotes included, decodes to Track A; text
                        // that is not a JSON value is shown as received.
                        updateNotificationTrackName((String) new JSONTokener(s).nextValue());
                    } catch (JSONException e) {
                        updateNotificationTrackName(s);
                    }
                }
            }
        });
    }

    /**
     * The result is JSON text. "true" means playing and "false" means paused; anything else, such
     * as "null" when no play button exists, changes no state but still refreshes the track name.
     */
    private void checkIsWebViewPlaying() {

        String jsScript = "document.getElementsByClassName('play-track')[0].classList.contains('hidden')";
        // A hidden play button means the track is playing
        webView.evaluateJavascript(jsScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String isHidden) {
                // Playing either refreshes the notification or starts it the first time.
                if (isHidden.equals("true")) {
                    if (isForeground) {
                        updateNotification(true);
                    } else {
                        startForeground();
                    }
                } else if (isHidden.equals("false")) {
                    if (isForeground) {
                        updateNotification(false);
                    }
                }
                getAndUpdateNotificationTrackName();
            }
        });
    }

    /**
     * Unlike checkIsWebViewPlaying, any result other than "true", whether paused or no button
     * found, ends the foreground notification.
     */
    private void checkIsWebViewPlayingOnHomeButton() {

        String jsScript = "document.getElementsByClassName('play-track')[0].classList.contains('hidden')";
        webView.evaluateJavascript(jsScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String isHidden) {
                if (!isHidden.equals("true")) {
                    if (isForeground) {
                        stopForeground();
                    }
                }
            }
        });
    }

    private void webViewBackPressed() {
        Log.d(TAG, "webViewBackPressed: ");
        // Back first walks the web history; only with none left does the service quit.
        if(webView.canGoBack()) {
            Log.d(TAG, "webViewBackPressed: WV goes back");
            webView.goBack();
        } else {
            Log.d(TAG, "webViewBackPressed: Quit");

            // Stop notification and quit
            webViewPressPauseButton();
            // This is Service.stopForeground, not the private overload, so isForeground is left
            // unchanged.
            stopForeground(true);
            stopSelf();
            try {
                // The receiver is unregistered here and again in onDestroy, where the second
                // attempt's exception is caught.
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sent through LocalBroadcastManager, so only receivers in this process get it.
            LocalBroadcastManager.getInstance(ServiceWithWebView.this).sendBroadcast(new Intent(Constants.ACTION_QUIT));
        }
    }

    /**
     * Notifications
     */
    public void showNotification(Context context, Intent startNotificationIntent) {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id, shared by startForeground and every later notify call.
        notificationId = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Importance is high, but sound, lights and vibration are off. It is created on every
            // call; creating an existing channel id again adds no second channel.
            NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Kept in a field so that each update starts from a copy of these views, and earlier
        // updates do not pile up in the notification. Their layout shows a playing track.
        contentView = prepareRemoteViews();
        // In this class showNotification is reached only from startForeground, which runs when the
        // page reports playing.
        isPlaying = true;
        mBuilder = new NotificationCompat.Builder(context, "channel-01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .setContent(contentView)
                .setCustomBigContentView(contentView);
        // On O and later the channel's importance governs instead of this priority.
        setPriority(mBuilder);
        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(startNotificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        startForeground(notificationId, mBuilder.build());
    }

    /**
     * Does nothing until showNotification has built mBuilder. Each call starts from a fresh clone,
     * so updateNotification(false) shows play, hides pause and writes the current trackName.
     */
    private void updateNotification(boolean isPlaying) {
        if(mBuilder == null) return;
        this.isPlaying = isPlaying;
        RemoteViews views = contentView.clone();
        views.setCharSequence(R.id.track_name, "setText", trackName);
        if (isPlaying) {
            views.setInt(R.id.button_play, "setVisibility", View.GONE);
            views.setInt(R.id.button_pause, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.button_play, "setVisibility", View.VISIBLE);
            views.setInt(R.id.button_pause, "setVisibility", View.GONE);
        }
        mBuilder.setContent(views).setCustomBigContentView(views);

        // Same id as startForeground, so this replaces the foreground notification in place.
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void updateNotificationTrackName(String trackName) {
        // When no notification shows, the name is dropped rather than stored.
        if(mBuilder == null || !isForeground) return;

        this.trackName = trackName;
        updateNotification(isPlaying);
    }

    private RemoteViews prepareRemoteViews() {
        // Each button broadcasts a plain action that stateReceiver handles. All use request code
        // 0, but the distinct actions keep the PendingIntents apart, and FLAG_CANCEL_CURRENT
        // replaces any earlier one with the same action.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.player_notification);

        contentView.setOnClickPendingIntent(R.id.button_play, PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_PLAY), PendingIntent.FLAG_CANCEL_CURRENT));
        contentView.setOnClickPendingIntent(R.id.button_pause, PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_PAUSE), PendingIntent.FLAG_CANCEL_CURRENT));
        contentView.setOnClickPendingIntent(R.id.button_prev, PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_PREV), PendingIntent.FLAG_CANCEL_CURRENT));
        contentView.setOnClickPendingIntent(R.id.button_next, PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_NEXT), PendingIntent.FLAG_CANCEL_CURRENT));
        contentView.setOnClickPendingIntent(R.id.button_close, PendingIntent.getBroadcast(this, 0, new Intent(Constants.ACTION_CLOSE), PendingIntent.FLAG_CANCEL_CURRENT));

        return contentView;
    }

    private static NotificationCompat.Builder setPriority(NotificationCompat.Builder builder) {
        // Applied only on Lollipop and later; the empty pattern means no vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVibrate(new long[0]);
        }
        return builder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (!isForeground) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Each step has its own try, so a failure removing the window, as when onCreate returned
        // early, does not skip unregistering the receiver.
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        try {
            windowManager.removeView(windowView);
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
