/*
 * Launches the app as a device would, then lets four seconds of main-looper time pass so the
 * service's first checks run. It then prints what the main screen and the service's foreground
 * notification show, for example 70.7° Fahrenheit for the 21.5 °C battery. It asserts nothing, so
 * it fails only if a step throws.
 */
package com.mirazo.tempalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric: `mvn -B -q test -Dtest=AppStart`. The device's part is played
 * by Device; everything else is the app's own code, from the launcher activity on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device device = new Device().battery(215, 80).ringtone().launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        MainActivity main = (MainActivity) device.main.get();
        System.out.println("Main screen:");
        System.out.println("  temperature: " + main.tempView.getText() + " " + main.templabelView.getText());
        System.out.println("  " + main.zoneView.getText());
        System.out.println("  IP line: '" + ((TextView) main.findViewById(R.id.IPTextView)).getText() + "'");
        // Prints whether the stop-alarm button is visible rather than the raw visibility constant.
        System.out.println("  stop-alarm button shows: " + (main.findViewById(R.id.stopalarmButton).getVisibility() == View.VISIBLE));
        Notification notification = shadowOf(device.service.get()).getLastForegroundNotification();
        System.out.println("Service notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
