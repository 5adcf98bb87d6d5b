/*
 * Screen for choosing between the ambient and battery temperature sensors and for entering an
 * integer compensation that MainActivity adds to each reading. A sensor choice is committed as
 * soon as the radio selection changes, while the compensation is committed on pause. The floating
 * button returns to MainActivity.
 */
package com.mirazo.tempalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

public class SensorSettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup sensorGroup;
    private int checkerint=0;
    private AppSettings settings;
    private EditText compensationEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        final Intent mainactivity = new Intent(this, MainActivity.class);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(mainactivity);
                finish();
            }
        });

        sensorGroup=(RadioGroup)findViewById(R.id.sensorRadioGroup);
        // Registered before onResume calls check, so restoring the stored choice also passes
        // through onCheckedChanged and commits it again.
        sensorGroup.setOnCheckedChangeListener(this);

        compensationEditText=(EditText)findViewById(R.id.compensationEditText);

        settings = new AppSettings(this);

    }

    @Override
    protected void onResume() {
        settings.readPreferences();
        // The radio group always shows one of the two options: anything but use_ambient_sensor
        // selects battery.
        if (settings.use_ambient_sensor==true) {
            sensorGroup.check(R.id.ambientRadioButton);
        } else {
            sensorGroup.check(R.id.batteryRadioButton);
        }
        compensationEditText.setText(Integer.toString(settings.temperature_compensation));
        super.onResume();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.ambientRadioButton) {
            // Without an ambient sensor the choice is refused: the flags are reset to battery and
            // the battery button is checked, which calls this method again with the battery id and
            // commits a second time.
            if (settings.ambient_sensor_present) {
                settings.use_ambient_sensor = true;
                settings.use_battery_sensor = false;
            } else {
                okDialog(this, getText(R.string.no_ambient_text).toString());
                settings.use_battery_sensor = true;
                settings.use_ambient_sensor = false;
                sensorGroup.check(R.id.batteryRadioButton);
            }
        }
        if (checkedId == R.id.batteryRadioButton) {
            settings.use_battery_sensor = true;
            settings.use_ambient_sensor = false;
        }
        settings.commitSettings();
    }

    private void okDialog(Context context, String statusString){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Message");
        alertDialog.setMessage(statusString);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An empty field stores 0. Otherwise "-3" is stored as -3, while a non-integer such as
        // "2.5" throws NumberFormatException and also stores 0.
        if(!compensationEditText.getText().toString().isEmpty()) {

                try {
                    settings.temperature_compensation = (Integer.parseInt(compensationEditText.getText().toString()));
                } catch (NumberFormatException e) {
                    settings.temperature_compensation = 0;
                }
                settings.commitSettings();
                }
        else {
            settings.temperature_compensation=0;
            settings.commitSettings();
        }
    }

}
