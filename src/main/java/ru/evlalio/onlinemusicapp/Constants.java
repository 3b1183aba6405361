/*
 * Action strings for broadcasts. PLAY, PAUSE, PREV, NEXT and CLOSE are sent by the notification's
 * buttons and matched by the service's receiver. ACTION_QUIT is sent locally when the service
 * quits, and the last three report app state and back presses.
 */
package ru.evlalio.onlinemusicapp;

public class Constants {
    public static final String ACTION_NEXT = "onlinemusicapp.ACTION_NEXT";
    public static final String ACTION_PREV = "onlinemusicapp.ACTION_PREV";
    public static final String ACTION_PLAY = "onlinemusicapp.ACTION_PLAY";
    public static final String ACTION_PAUSE = "onlinemusicapp.ACTION_PAUSE";
    public static final String ACTION_CLOSE = "onlinemusicapp.ACTION_CLOSE";
    public static final String ACTION_CONF_CHANGED = "onlinemusicapp.ACTION_CONF_CHANGED";

    public static final String ACTION_QUIT = "onlinemusicapp.ACTION_QUIT";

    /**
     * These three have no package prefix, unlike the actions above, and the service's receiver
     * matches them by these exact values.
     */
    public static final String ACTION_WENT_BACKGROUND = "ACTION_WENT_BACKGROUND";
    public static final String ACTION_WENT_FOREGROUND = "ACTION_WENT_FOREGROUND";
    public static final String ACTION_BACK_BUTTON = "ACTION_BACK_BUTTON";
}
