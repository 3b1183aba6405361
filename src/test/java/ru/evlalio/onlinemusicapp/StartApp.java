package ru.evlalio.onlinemusicapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, and prints what the overlay loaded
 * (README: mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class StartApp {
    @Test
    public void start() {
        RunningApp app = new RunningApp("null");
        System.out.println("Overlay window " + app.params().width + "x" + app.params().height
                + " loaded " + shadowOf(app.webView).getLastLoadedUrl());
    }
}
