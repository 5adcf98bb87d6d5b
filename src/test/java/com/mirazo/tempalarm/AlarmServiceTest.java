/*
 * Drives the alarm service through the launched app under Robolectric, feeding it battery
 * broadcasts, a sensor event, a boot broadcast and socket requests. It checks the notification,
 * main-screen alarms, volume, phone calls, stored flags and remote replies. Each test stores its
 * settings with set() or tick() before launch(), then lets time pass with Device.idle so the
 * service's periodic checks run. alarms() drains the started activities, so each count covers only
 * the time since the previous count.
 */
package com.mirazo.tempalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * 215 tenths is 21.5 °C, inside the default limits, so nothing alarms until a test moves the
     * battery.
     */
    private final Device device = new Device().battery(215, 80).ringtone();

    private FrostAlarmService service() {
        return device.service.get();
    }

    /** How often the service has brought the main screen forward since the last call. */
    private int alarms() {
        int count = 0;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // drops starts of other screens uncounted.
        for (Intent started; (started = shadowOf(device.app).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(started.getComponent().getClassName())) count++;
        }
        return count;
    }

    private void stopAlarm() {
        device.main.get().findViewById(R.id.stopalarmButton).performClick();
    }

    /** Turns locked options on as a buyer does: unlocked, then ticked on the alarm settings screen. */
    private void tick(int... boxes) {
        device.unlock();
        // Each id is clicked once, toggling its box from the stored state.
        ActivityController<AlarmSettingsActivity> settings = Robolectric.buildActivity(AlarmSettingsActivity.class).setup();
        for (int box : boxes) settings.get().findViewById(box).performClick();
        settings.pause();
    }

    @Test
    public void job16_foregroundNotification() throws Exception {
        // The notification comes from the service's last startForeground call, so it exists only
        // once launch() has created and started the service.
        device.launch();
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Temperature alarm is watching", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to open the temperature screen", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void job17_limitsTriggerOnceAndRearmADegreeBackInRange() throws Exception {
        device.set(s -> s.alarm_volume = 0.5f).launch();
        AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        // Two seconds at 21.5 °C raise nothing. A 1.0 °C reading (battery 10) then falls below the
        // stored default low limit of 2.0 °C and brings the main screen forward once.
        Device.idle(2);
        assertEquals(0, alarms());

        device.battery(10, 80);
        Device.idle(1);
        assertEquals(1, alarms());
        assertTrue(service().mp.isPlaying());
        // alarm_volume 0.5 sets the music stream to half its maximum, using integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        stopAlarm();
        // 2.5 °C is back above 2.0 °C but by less than a degree, so the low limit stays spent and
        // the next drop to 1.0 °C raises nothing.
        device.battery(25, 80);
        Device.idle(1);
        device.battery(10, 80);
        Device.idle(2);
        assertEquals(0, alarms());
        // 3.5 °C is a full degree or more above 2.0 °C, which rearms the low limit, so the
        // following drop alarms again.
        device.battery(35, 80);
        Device.idle(1);
        device.battery(10, 80);
        Device.idle(1);
        assertEquals(1, alarms());

        stopAlarm();
        // 40.0 °C exceeds the 35.0 °C high limit, and two seconds there still yield one alarm
        // rather than one per check.
        device.battery(400, 80);
        Device.idle(2);
        assertEquals(1, alarms());
        stopAlarm();
        // 34.5 °C is only half a degree under 35.0 °C, so the high limit is not rearmed and the
        // return to 40.0 °C stays silent.
        device.battery(345, 80);
        Device.idle(1);
        device.battery(400, 80);
        Device.idle(1);
        assertEquals(0, alarms());
    }

    @Test
    public void job18_batteryLowAlarmOnceAtTheSetLevel() throws Exception {
        // The battery is at 15 percent, and the battery box is locked, which is why tick() unlocks
        // first.
        device.set(s -> { }).battery(215, 15);
        tick(R.id.batteryCheckBox);
        device.launch();
        Device.idle(1);
        // After alarming, the service is expected to clear battery_low_alert in storage, so three
        // more seconds at 15 percent raise nothing after the stop.
        assertEquals(1, alarms());
        assertFalse(new AppSettings(device.app).battery_low_alert);
        stopAlarm();
        Device.idle(3);
        assertEquals(0, alarms());
    }

    @Test
    public void job19_callAlertPlacesOneCallOnTheSpeakerEvenWithoutSound() throws Exception {
        // Sound is off to show that the call is placed without it.
        device.set(s -> {
            s.sound_alarm = false;
            s.phonenumber = "+15550100";
        });
        tick(R.id.callCheckBox);
        device.battery(10, 80).launch();
        Device.idle(3);
        ShadowTelecomManager telecom = shadowOf((TelecomManager) device.app.getSystemService(Context.TELECOM_SERVICE));
        assertEquals(1, telecom.getAllOutgoingCalls().size());
        // The plus sign of the stored number appears percent-encoded as %2B in the tel: URI.
        assertEquals("tel:%2B15550100", telecom.getOnlyOutgoingCall().address.toString());
        assertTrue(telecom.getOnlyOutgoingCall().extras.getBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE));

        // Once the line is marked off-hook, 20 idle seconds are expected to be enough for the
        // service to hang up and show the "ending call" toast.
        shadowOf((TelephonyManager) service().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Device.idle(20);
        assertEquals("ending call", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job20_remoteMonitoringServesReportAllAndHello() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // service can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final int serverPort = port;
        device.set(s -> {
            s.remote_monitoring = true;
            s.server_port = serverPort;
            s.zone_name = "Greenhouse";
        }).launch();
        try {
            // Each request is written on its own connection and the reply is read on a new one. An
            // empty or unknown request is answered "hello"; report_all gets 21.5 from the battery,
            // level 80, the zone name and false.
            request(port, "");
            assertEquals("hello", reply(port));
            request(port, "report_all");
            assertEquals("21.5;80;Greenhouse;false", reply(port));
            request(port, "anything");
            assertEquals("hello", reply(port));
        } finally {
            // Destroying the service in finally runs its shutdown even when an assertion fails.
            device.service.destroy();
        }
    }

    /**
     * Closing the socket after writing marks the end of the request text.
     */
    private static void request(int port, String text) throws Exception {
        try (Socket socket = connect(port)) {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * transferTo reads until the server closes the connection, and the five-second timeout set in
     * connect keeps a silent server from blocking the test forever.
     */
    private static String reply(int port) throws Exception {
        try (Socket socket = connect(port)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            socket.getInputStream().transferTo(read);
            return read.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Retries refused connections 100 ms apart because the server may not be listening yet. The
     * refusal at tries 51, the 52nd attempt, is rethrown about 5.1 seconds in.
     */
    private static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(5000);
                return socket;
            } catch (java.net.ConnectException notYet) {
                if (tries > 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void job21_ambientSensorReadingIsStoredAndUsed() throws Exception {
        // The ambient sensor is registered before launch so the app can find it. A 40.0 °C reading
        // is stored and shown as 104.0° in the default Fahrenheit (40 × 9/5 + 32). It also crosses
        // the 35.0 °C high limit, and with the low alert off only the high one can fire.
        SensorManager sensors = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors).addSensor(ambient);
        device.set(s -> s.alert_below = false).launch();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ambient).setValues(new float[] {40.0f}).build());
        Device.idle(3);
        assertEquals(40.0f, new AppSettings(device.app).current_ambient_temp, 0.001f);
        assertEquals("104.0\u00B0", ((MainActivity) device.main.get()).tempView.getText().toString());
        assertTrue(new AppSettings(device.app).above_triggered);
    }

    @Test
    public void job22_bootStartsTheServiceOnlyWithAutostart() throws Exception {
        // With autostart stored off, a boot broadcast starts nothing; idle(0) runs only the tasks
        // already queued on the main looper.
        device.set(s -> { });
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle(0);
        assertNull(shadowOf(device.app).getNextStartedService());

        // After unlocking and ticking autostart, the same broadcast starts FrostAlarmService.
        tick(R.id.autostartCheckBox);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle(0);
        assertEquals(FrostAlarmService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
    }
}
