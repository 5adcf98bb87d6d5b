package com.mirazo.tempalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * Plays the device's part under Robolectric and no more: the battery's sticky broadcast, a default
 * ringtone the media player can open, and the system starting and binding the service that the
 * app asks for.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> main;
    ServiceController<FrostAlarmService> service;

    /** The battery's sticky ACTION_BATTERY_CHANGED: temperature in tenths of a degree, level in percent. */
    Device battery(int tenthsCelsius, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
                .putExtra(BatteryManager.EXTRA_LEVEL, level));
        return this;
    }

    /** Lets the main looper run for that long, as the device's clock would. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Device ringtone() {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return this;
    }

    /** The user's stored settings, as a run after the first one has them. */
    Device set(Consumer<AppSettings> change) {
        AppSettings settings = new AppSettings(app);
        settings.first_run = false;
        change.accept(settings);
        settings.commitSettings();
        return this;
    }

    /** Unlocks as a buyer does: "unlock" is owned while the unlock screen reads the purchase history. */
    Device unlock() {
        BillingClient.OWNED_BY_TEST.add("unlock");
        Robolectric.buildActivity(UnlockActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.OWNED_BY_TEST.clear();
        return this;
    }

    /**
     * Starts the activity that the manifest's MAIN/LAUNCHER filter names, then creates the service
     * it started, with the intent it sent; the binding it asks for is answered with that service.
     */
    Device launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        service = Robolectric.buildService(FrostAlarmService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FrostAlarmService.class), service.get().onBind(null));
        main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup();
        Intent asked = shadowOf(app).getNextStartedService();
        if (asked != null) {
            service.withIntent(asked).create().startCommand(0, 1);
        }
        return this;
    }
}
