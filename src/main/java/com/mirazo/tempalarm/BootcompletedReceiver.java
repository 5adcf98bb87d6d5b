/*
 * On each received broadcast, loads the stored settings and starts FrostAlarmService only when
 * autostart is true.
 */
package com.mirazo.tempalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootcompletedReceiver extends BroadcastReceiver {

    private AppSettings settings;
    public BootcompletedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the alarm service after boot if autostart is enabled
        settings = new AppSettings(context);
        if (settings.autostart){
            // From API 26 a start from the background needs startForegroundService, and the
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, FrostAlarmService.class));
            else
                context.startService(new Intent(context, FrostAlarmService.class));
        }
    }
}
