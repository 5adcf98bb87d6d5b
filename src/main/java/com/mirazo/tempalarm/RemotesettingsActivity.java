/*
 * Screen for the remote monitoring server that shows the stored port and the device's current IP
 * address on resume and writes the port back on pause. The floating button reopens MainActivity
 * and closes this screen, which also triggers the save in onPause.
 */
package com.mirazo.tempalarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class RemotesettingsActivity extends AppCompatActivity {
    private AppSettings settings=null;
    private EditText portEditText=null;
    private TextView IPTextView=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotesettings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent mainactivity = new Intent(this, MainActivity.class);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(mainactivity);
                finish();
            }
        });
        portEditText=(EditText)findViewById(R.id.portEditText);
        IPTextView=(TextView)findViewById(R.id.IPTextView);
    }

    @Override
    protected void onResume() {
        // Reloaded on each resume so the displayed port matches what is currently stored.
        settings = new AppSettings(this);
        portEditText.setText(Integer.toString(settings.server_port));
        IPTextView.setText(settings.getIpAddress());
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // Empty, non-numeric or out-of-range input keeps the stored port.
            int port = Integer.parseInt(portEditText.getText().toString());
            // A parsed value above 65535 is ignored, so the stored port stays as it was.
            if (port <= 65535) settings.server_port = port;
        } catch (Exception e) {
        }
        // Commits on every pause, even when the port was not changed.
        settings.commitSettings();
        super.onPause();
    }
}
