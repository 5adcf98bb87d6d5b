/*
 * Reuses AboutActivity's toolbar and return button with the monitoring help layout.
 */
package com.mirazo.tempalarm;

public class MonitorHelpActivity extends AboutActivity {

    @Override
    protected int layout() {
        return R.layout.activity_monitor_help;
    }
}
