/*
 * Shows the app's screen, starts ServiceWithWebView and reports the activity's own lifecycle to it
 * as global broadcasts. On each resume it makes sure overlay permission is granted, starts the
 * service and then announces that it went to the foreground. Pauses, configuration changes and
 * back presses are broadcast the same way instead of being handled here. The static isActive flag
 * is state shared with the service. The activity finishes when ACTION_QUIT arrives over
 * LocalBroadcastManager.
 */
package com.norvaza.onlinemusicapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import ru.evlalio.onlinemusicapp.ServiceWithWebView;

public class MainActivity extends Activity {

    /**
     * Request code for the overlay permission settings screen, compared again in onActivityResult.
     */
    public static final int REQUEST_CODE = 1010101;
    /**
     * Static so the service can read it: true from onCreate or onResume until onPause or
     * onDestroy.
     */
    public static boolean isActive = false;

    WebView webView;

    /**
     * Registered in onCreate for ACTION_QUIT on the local broadcast bus only, so any delivery
     * closes the activity.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;

        setContentView(R.layout.activity_main);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.ACTION_QUIT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the service is started below, because the service builds its overlay window
        // in onCreate only while this flag is true.
        isActive = true;
        // Runs on every resume, so coming back from the permission settings screen re-checks and
        // starts the service. Starting a service that is already running does not repeat its
        // onCreate.
        checkDrawOverlayPermissionAndStartOverlay();
        sendBroadcast(new Intent(Constants.ACTION_WENT_FOREGROUND));
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendBroadcast(new Intent(Constants.ACTION_WENT_BACKGROUND));
        isActive = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
        sendBroadcast(new Intent(Constants.ACTION_CONF_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    public void checkDrawOverlayPermissionAndStartOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            if (!Settings.canDrawOverlays(this)) {
                // Without the permission the settings screen opens and no service is started this
                // time; the next onResume tries again.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                startService(new Intent(this, ServiceWithWebView.class));
            }
        }
        else {
            startService(new Intent(this, ServiceWithWebView.class));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never finishes the activity here. The service either steps
        // back in web history or quits and sends ACTION_QUIT, which finishes the activity.
        sendBroadcast(new Intent(Constants.ACTION_BACK_BUTTON));
    }
}
