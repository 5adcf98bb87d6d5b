/*
 * Shows an information screen with a toolbar carrying the launcher icon and a floating button that
 * opens the main screen and closes this one. The layout comes from the overridable layout() hook,
 * so a subclass reuses this whole setup with a different screen body.
 */
package com.mirazo.tempalarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class AboutActivity extends AppCompatActivity {

    /** The text this screen shows; MonitorHelpActivity shows its own in the same frame. */
    protected int layout() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        final Intent mainactivity = new Intent(this, MainActivity.class);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(mainactivity);
                // Finishing right after starting the main screen takes this screen off the back
                // stack, so Back from the main screen does not return here.
                finish();
            }
        });
    }
}
