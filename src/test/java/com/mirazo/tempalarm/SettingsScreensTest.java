/*
 * Exercises the settings screens on their own, each built straight to the resumed state without
 * launching the app. It covers limits and units, sound and tone, locked options, zone and
 * navigation buttons, sensor source and compensation, call settings and the remote port. Typed
 * field values are checked after a pause, which is where the screens store them. Boxes, radio
 * buttons and seek bars are checked in storage right after the change. stored() reads a fresh
 * AppSettings each time, so it sees only committed values.
 */
package com.mirazo.tempalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Device device = new Device().battery(215, 80);

    /**
     * Stores defaults with first_run off before each test, so screens open as on a later run.
     */
    @Before
    public void afterFirstRun() {
        device.set(s -> { });
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as a dialog or a started
        // screen, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppSettings stored() {
        return new AppSettings(device.app);
    }

    /**
     * getNextStartedActivity consumes the intent, so each call reports the next start after the
     * previous one.
     */
    private static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void job7_limitsShownInTheChosenUnitAndStoredInCelsius() {
        // The defaults read 35.6 °F and 95.0 °F, that is 2.0 °C and 35.0 °C. Switching to Celsius
        // converts whatever is in the fields, so the typed 104 °F becomes 40.0.
        ActivityController<AlarmSettingsActivity> controller = open(AlarmSettingsActivity.class);
        AlarmSettingsActivity screen = controller.get();
        assertEquals("35.6", text(screen, R.id.dropEditText));
        assertEquals("95.0", text(screen, R.id.risesAboveEdit));
        assertEquals("°F", text(screen, R.id.unitViewForEdit));

        type(screen, R.id.risesAboveEdit, "104");
        click(screen, R.id.cradioButton);
        assertEquals("2.0", text(screen, R.id.dropEditText));
        assertEquals("40.0", text(screen, R.id.risesAboveEdit));
        assertEquals("°C", text(screen, R.id.unitViewForAboveEdit));
        // Typed values reach storage on pause, always in Celsius; an emptied low limit falls back
        // to 0.5 °C.
        type(screen, R.id.dropEditText, "-3.5");
        controller.pause();
        assertEquals(-3.5f, stored().alert_below_value, 0.001f);
        assertEquals(40f, stored().alert_above_value, 0.001f);
        assertFalse(stored().use_fahrenheit);

        controller.resume();
        assertEquals("-3.5", text(screen, R.id.dropEditText));
        type(screen, R.id.dropEditText, "");
        controller.pause();
        assertEquals(0.5f, stored().alert_below_value, 0.001f);

        controller.resume();
        // Switching to Fahrenheit stores use_fahrenheit at once and shows 0.5 °C as 32.9 (0.5 ×
        // 9/5 + 32). Emptying the field and returning to Celsius shows 0.5 again.
        click(screen, R.id.fradioButton);
        assertEquals("32.9", text(screen, R.id.dropEditText));
        assertTrue(stored().use_fahrenheit);
        type(screen, R.id.dropEditText, "");
        click(screen, R.id.cradioButton);
        assertEquals("0.5", text(screen, R.id.dropEditText));
    }

    @Test
    public void job8_soundVolumeAndPickedTone() {
        AlarmSettingsActivity screen = open(AlarmSettingsActivity.class).get();
        // The sound box starts ticked, so one click turns sound_alarm off. The volume bar shows 80
        // and maps progress to volume by hundredths, storing 40 as 0.4 without a pause.
        click(screen, R.id.soundAlarmCheckBox);
        assertFalse(stored().sound_alarm);
        SeekBar volume = screen.findViewById(R.id.volumeSeekBar);
        assertEquals(80, volume.getProgress());
        volume.setProgress(40);
        assertEquals(0.4f, stored().alarm_volume, 0.001f);

        // selectSound starts the system ringtone picker for a result, and the URI returned with
        // RESULT_OK is stored as alarm_sound.
        screen.selectSound(null);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), stored().alarm_sound);
    }

    @Test
    public void job9_lockedOptionsRefusedUntilUnlocked() {
        AlarmSettingsActivity screen = open(AlarmSettingsActivity.class).get();
        // Before unlocking, each locked box stays unticked and shows the unlock dialog, and none
        // of the three flags is stored.
        for (int box : new int[] {R.id.batteryCheckBox, R.id.callCheckBox, R.id.autostartCheckBox}) {
            click(screen, box);
            assertFalse(((CheckBox) screen.findViewById(box)).isChecked());
            assertEquals(screen.getString(R.string.unlock_dialog_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertFalse(stored().battery_low_alert || stored().phone_alert || stored().autostart);

        // After unlocking, a fresh screen accepts all three boxes, and the call option asks for
        // CALL_PHONE and READ_PHONE_STATE. Moving the battery bar to 30 updates its label and
        // stores 30 at once.
        device.unlock();
        screen = open(AlarmSettingsActivity.class).get();
        click(screen, R.id.batteryCheckBox);
        click(screen, R.id.callCheckBox);
        click(screen, R.id.autostartCheckBox);
        assertTrue(stored().battery_low_alert && stored().phone_alert && stored().autostart);
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)));
        ((SeekBar) screen.findViewById(R.id.batterySeekBar)).setProgress(30);
        assertEquals("Alert at battery level: 30%", text(screen, R.id.batteryTextView));
        assertEquals(30, stored().battery_alarm_level);
    }

    @Test
    public void job10_remoteZoneButtonsMenuAndWayBack() {
        ActivityController<AlarmSettingsActivity> controller = open(AlarmSettingsActivity.class);
        AlarmSettingsActivity screen = controller.get();
        // Remote monitoring is stored on the click; an emptied zone name is stored as a single
        // space on pause.
        click(screen, R.id.remoteCheckBox);
        assertTrue(stored().remote_monitoring);
        type(screen, R.id.zoneEditText, "");
        controller.pause().resume();
        assertEquals(" ", stored().zone_name);

        // Each button handler, called here with a null view, must start its screen, and the
        // toolbar menu opens the sensor and unlock screens.
        screen.callSettings(null);
        assertEquals(CallsettingsActivity.class.getName(), started(screen));
        screen.remoteSettings(null);
        assertEquals(RemotesettingsActivity.class.getName(), started(screen));
        screen.showMonitorHelp(null);
        assertEquals(MonitorHelpActivity.class.getName(), started(screen));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.action_sensor));
        assertEquals(SensorSettingsActivity.class.getName(), started(screen));
        screen.onOptionsItemSelected(menu.findItem(R.id.action_unlock));
        assertEquals(UnlockActivity.class.getName(), started(screen));

        // Both the floating button and Back start MainActivity and finish the settings screen.
        click(screen, R.id.fab);
        assertEquals(MainActivity.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
        screen = open(AlarmSettingsActivity.class).get();
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void job11_sensorSourceAndCompensation() {
        ActivityController<SensorSettingsActivity> controller = open(SensorSettingsActivity.class);
        SensorSettingsActivity screen = controller.get();
        // No ambient sensor is registered, so choosing it shows the no-ambient dialog and the
        // battery stays the source.
        click(screen, R.id.ambientRadioButton);
        assertEquals(screen.getString(R.string.no_ambient_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.batteryRadioButton)).isChecked());
        assertTrue(stored().use_battery_sensor);
        assertFalse(stored().use_ambient_sensor);

        // Compensation is stored on pause, and an empty field or a lone minus sign both store 0.
        type(screen, R.id.compensationEditText, "-3");
        controller.pause();
        assertEquals(-3, stored().temperature_compensation);
        controller.resume();
        type(screen, R.id.compensationEditText, "");
        controller.pause();
        assertEquals(0, stored().temperature_compensation);
        controller.resume();
        type(screen, R.id.compensationEditText, "-");
        controller.pause();
        assertEquals(0, stored().temperature_compensation);
    }

    @Test
    public void job12_callNumberAndDuration() {
        ActivityController<CallsettingsActivity> controller = open(CallsettingsActivity.class);
        CallsettingsActivity screen = controller.get();
        // The number field starts as "+1", and an emptied duration is stored as 20.
        assertEquals("+1", text(screen, R.id.phonenumberEditText));
        type(screen, R.id.phonenumberEditText, "+15550100");
        type(screen, R.id.durationEditText, "45");
        controller.pause();
        assertEquals("+15550100", stored().phonenumber);
        assertEquals(45, stored().callduration);
        controller.resume();
        type(screen, R.id.durationEditText, "");
        controller.pause();
        assertEquals(20, stored().callduration);
    }

    @Test
    public void job13_remoteSettingsShowPortAndIp() {
        ActivityController<RemotesettingsActivity> controller = open(RemotesettingsActivity.class);
        RemotesettingsActivity screen = controller.get();
        // The port field starts at 8055 and the IP line matches getIpAddress; a typed port is
        // stored on pause.
        assertEquals("8055", text(screen, R.id.portEditText));
        assertEquals(stored().getIpAddress(), text(screen, R.id.IPTextView));
        type(screen, R.id.portEditText, "8060");
        controller.pause();
        assertEquals(8060, stored().server_port);
    }
}
