/*
 * Checks the main screen as launched through the manifest's launcher entry: temperature and unit,
 * zone label, service binding and stop button, and the remote address line. It also covers the
 * first-run and battery-optimization notices, the menu targets, the ad banner and the about
 * screens. Each test starts with a 21.5 °C, 80 percent battery and a playable ringtone. Where
 * stored settings change after launch, the screen is paused first and resumed afterwards so it
 * reads them again. Purchases are faked through BillingClient.OWNED_BY_TEST.
 */
package com.mirazo.tempalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Device device = new Device().battery(215, 80).ringtone();

    /**
     * OWNED_BY_TEST is static and outlives each test instance, so an "unlock" added in job6 would
     * otherwise make later tests see a bought app.
     */
    @After
    public void forgetPurchases() {
        BillingClient.OWNED_BY_TEST.clear();
    }

    private MainActivity main() {
        return (MainActivity) device.main.get();
    }

    @Test
    public void job1_showsTemperatureInFahrenheitThenCelsiusWithCompensation() throws Exception {
        device.launch();
        // 21.5 °C shows as 70.7° because a first run uses Fahrenheit: 21.5 × 9/5 + 32 = 70.7.
        assertEquals("70.7\u00B0", main().tempView.getText().toString());
        assertEquals("Fahrenheit", main().templabelView.getText().toString());
        assertEquals("Zone: Hydroponics Lab", main().zoneView.getText().toString());

        // After the resume, Celsius and the −2 compensation apply: 25.0 − 2 = 23.0. Once the
        // battery rises to 30.0 °C, three seconds of checks give 28.0.
        device.main.pause();
        device.set(s -> {
            s.use_fahrenheit = false;
            s.temperature_compensation = -2;
        }).battery(250, 80);
        device.main.resume();
        Device.idle(0);
        assertEquals("23.0\u00B0", main().tempView.getText().toString());
        assertEquals("Celsius", main().templabelView.getText().toString());
        device.battery(300, 80);
        Device.idle(3);
        assertEquals("28.0\u00B0", main().tempView.getText().toString());
    }

    @Test
    public void job2_startsAndBindsTheServiceAndStopsItsAlarm() throws Exception {
        device.battery(10, 80).launch();
        // Device answers the bind with the service's own binder, so the activity must hold that
        // exact instance.
        assertSame(device.service.get(), main().theService);
        // 1.0 °C is below the default 2.0 °C low limit, so within two seconds the service sets
        // alarm_triggered and starts playing.
        Device.idle(2);
        FrostAlarmService service = device.service.get();
        assertTrue(service.alarm_triggered);
        assertTrue(service.mp.isPlaying());

        // Pausing and resuming makes the screen show the stop button. Clicking it clears the flag
        // at once, while the player is expected to stop within the next second.
        device.main.pause().resume();
        View stop = main().findViewById(R.id.stopalarmButton);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertFalse(service.alarm_triggered);
        assertEquals(View.GONE, stop.getVisibility());
        Device.idle(1);
        assertFalse(service.mp.isPlaying());
    }

    @Test
    public void job3_remoteMonitoringShowsIpAndPortOrNoNetwork() throws Exception {
        // The expected line depends on the address getIpAddress returns on the test host: red "No
        // network" text when it is empty, otherwise the IP with the stored port 0.
        device.set(s -> {
            s.remote_monitoring = true;
            s.server_port = 0;
        }).launch();
        TextView ip = main().findViewById(R.id.IPTextView);
        String address = new AppSettings(device.app).getIpAddress();
        if (address.isEmpty()) {
            assertEquals("No network: remote monitoring needs Wi-Fi", ip.getText().toString());
            assertEquals(Color.RED, ip.getCurrentTextColor());
        } else {
            assertEquals("IP: " + address + " Port: 0", ip.getText().toString());
        }
        // Destroying the service ends the remote monitoring it started for this test.
        device.service.destroy();
    }

    @Test
    public void job4_firstRunNoticeAndDozeNoticeDontAskAgain() throws Exception {
        // Gives the battery-optimization settings intent a screen to resolve to. Without set()
        // this is a first run, so the "Important" dialog is the latest one shown while the doze
        // notice is the first.
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new android.content.pm.ActivityInfo();
        settingsScreen.activityInfo.packageName = "android";
        settingsScreen.activityInfo.name = "BatteryOptimization";
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settingsScreen);
        device.launch();

        assertEquals("Important", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Ticking "don't ask" and pressing the negative button must store nodoze so the notice is
        // not offered again.
        Dialog doze = ShadowDialog.getShownDialogs().get(0);
        ((CheckBox) doze.findViewById(R.id.cbDontAsk)).setChecked(true);
        ((AlertDialog) doze).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle(0);
        assertTrue(new AppSettings(device.app).nodoze);
    }

    @Test
    public void job5_menuOpensScreensSharesAndCloses() throws Exception {
        device.launch();
        // Menu items are driven through onOptionsItemSelected with the toolbar's own items, and
        // chosen() reads what each one started.
        Menu menu = ((Toolbar) main().findViewById(R.id.toolbar)).getMenu();
        assertEquals(AlarmSettingsActivity.class.getName(), chosen(menu, R.id.action_settings).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), chosen(menu, R.id.action_about).getComponent().getClassName());
        assertEquals(UnlockActivity.class.getName(), chosen(menu, R.id.action_unlock).getComponent().getClassName());

        // Share goes through a chooser whose wrapped intent carries text mentioning temperatures;
        // the floating button starts the same kind of chooser.
        Intent share = chosen(menu, R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("temperatures"));
        main().findViewById(R.id.fab).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main()).getNextStartedActivity().getAction());
        // The privacy item wraps a VIEW intent with a data URI in a chooser.
        Intent privacy = chosen(menu, R.id.action_privacy).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertNotNull(privacy.getData());

        // Confirming close must stop FrostAlarmService and finish the activity.
        main().onOptionsItemSelected(menu.findItem(R.id.action_close));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertEquals(FrostAlarmService.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main().isFinishing());
    }

    /**
     * Asserts the item was handled before reading the next started activity, so an ignored item
     * fails here rather than returning an unrelated intent.
     */
    private Intent chosen(Menu menu, int item) {
        assertTrue(main().onOptionsItemSelected(menu.findItem(item)));
        return shadowOf(main()).getNextStartedActivity();
    }

    @Test
    public void job6_adBannerUntilAnOwnedUnlockIsFound() throws Exception {
        // Until a purchase shows "unlock" as owned, the banner stays visible and mars_sensor stays
        // false.
        device.launch();
        View ad = main().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertFalse(new AppSettings(device.app).mars_sensor);

        // Resuming makes the screen check purchases, and one idle second lets the answer arrive.
        // After that the banner hides and mars_sensor is stored true.
        BillingClient.OWNED_BY_TEST.add("unlock");
        device.main.pause().resume();
        Device.idle(1);
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(new AppSettings(device.app).mars_sensor);
        // A further pause and resume comes before reading the menu, which must by then hide the
        // unlock item.
        device.main.pause().resume();
        Device.idle(0);
        Menu menu = ((Toolbar) main().findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_unlock).isVisible());
    }

    @Test
    public void job15_aboutAndMonitorHelpScreens() throws Exception {
        device.launch();
        Menu menu = ((Toolbar) main().findViewById(R.id.toolbar)).getMenu();
        // The about screen is built from the intent the menu item started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, chosen(menu, R.id.action_about)).setup().get();
        assertTrue(shows(about, "sounds an alarm"));
        about.findViewById(R.id.fab).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
        // MonitorHelpActivity differs from AboutActivity only in its layout, so finding its help
        // text shows the override is used.
        assertTrue(shows(Robolectric.buildActivity(MonitorHelpActivity.class).setup().get(), "send report_all"));
    }

    /**
     * findViewsWithText collects views in the whole window whose text contains the words, ignoring
     * case.
     */
    private static boolean shows(Activity screen, String words) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
