/*
 * Lets the user edit the stored phone number and call duration. onCreate loads the settings once,
 * onResume fills the fields from them, and onPause parses the fields and commits, so edits are
 * saved whenever the screen is left.
 */
package com.mirazo.tempalarm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class CallsettingsActivity extends AppCompatActivity {

    private EditText phonenumberEditText;
    private EditText durationEditText;
    private TextView durationheadingView;
    private TextView help2textView;

    private AppSettings settings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callsettings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Intent mainactivity = new Intent(this, MainActivity.class);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits made before leaving through this button are still saved, since onPause
                // runs as the screen goes away.
                startActivity(mainactivity);
                finish();
            }
        });
        // Loaded only once. While this screen is paused, values changed elsewhere are not
        // reloaded, and the next onPause commit overwrites them with this instance's fields.
        settings=new AppSettings(this);
        phonenumberEditText = findViewById(R.id.phonenumberEditText);
        durationEditText = findViewById(R.id.durationEditText);
        durationheadingView = findViewById(R.id.durationheadingView);
        help2textView = findViewById(R.id.help2textView);
    }
    @Override
    protected void onResume(){
        phonenumberEditText.setText(settings.phonenumber);
        //Checking sdk version and hiding the call duration fields if SDK is > 26
        if (Build.VERSION.SDK_INT > 26) {
            durationEditText.setVisibility(View.GONE);
            durationheadingView.setVisibility(View.GONE);
            help2textView.setVisibility(View.GONE);
        }
        durationEditText.setText(Integer.toString(settings.callduration));
        super.onResume();
    }

    @Override
    protected void onPause(){
        try {
            settings.phonenumber = phonenumberEditText.getText().toString();
        }catch(Exception e) {
            settings.phonenumber = "+1";
        }
        try {
            // Empty or non-numeric text such as "abc" throws NumberFormatException, which resets
            // the duration to 20.
            settings.callduration = Integer.parseInt(durationEditText.getText().toString());
        }catch(Exception e) {
            settings.callduration = 20;
        }

        settings.commitSettings();
        super.onPause();
    }
}
