/*
 * Lets the user edit temperature-alarm settings held in an AppSettings object and writes every
 * change back through commitSettings. onCreate binds the views and loads an ad unless mars_sensor
 * is set. onResume stops FrostAlarmService, reloads preferences and fills the widgets before it
 * attaches the change listeners; onPause detaches them and saves the threshold text fields.
 * Checkbox, radio and seek bar handlers write each change straight into settings and commit it,
 * while the threshold edits are parsed only when saving or when switching units. Options gated on
 * mars_sensor show an unlock message instead of changing, and turning on the phone alert asks for
 * call-related permissions.
 */
package com.mirazo.tempalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * One activity instance is the listener for the unit radio group, the checkboxes and both seek
 * bars; each handler works out which widget fired by comparing ids or seek bar instances.
 */
public class AlarmSettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener,CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private EditText dropBelowEdit;
    private EditText riseAboveEdit;
    private EditText zoneEditText;
    private TextView unitViewForEdit;
    private TextView unitViewForAboveEdit;
    private TextView batteryTextView;
    private RadioGroup unitRadioGroup;
    private CheckBox dropCheckBox;
    private CheckBox riseAboveCheckBox;
    private CheckBox soundalarmCheckBox;
    private CheckBox batteryCheckBox;
    private CheckBox callCheckBox;
    private CheckBox remoteCheckBox;
    private CheckBox autostartCheckBox;
    private SeekBar volumeSeekBar;
    private SeekBar batterySeekBar;
    /**
     * Replaced by a fresh AppSettings in every onResume, so the instance made in onCreate only
     * decides whether the first ad is loaded.
     */
    private AppSettings settings;
    /**
     * Kept so the permission dialog's anonymous click listener can pass this activity to
     * requestPermissions, since inside that listener this refers to the listener.
     */
    private Activity activity;
    private AdView adView =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_alarm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setLogo(R.mipmap.ic_launcher);

        // The floating button opens MainActivity and then finishes this screen, so it does not
        // stay on the back stack.
        final Intent mainactivity = new Intent(this,MainActivity.class);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(mainactivity);
                finish();
            }
        });


        unitRadioGroup = (RadioGroup) findViewById(R.id.unitRadioGroup);
        dropCheckBox = (CheckBox) findViewById(R.id.dropCheckBox);
        soundalarmCheckBox = (CheckBox) findViewById(R.id.soundAlarmCheckBox);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        batterySeekBar = (SeekBar) findViewById(R.id.batterySeekBar);
        riseAboveCheckBox = (CheckBox) findViewById(R.id.risesCheckBox);
        dropBelowEdit = (EditText) findViewById(R.id.dropEditText);
        unitViewForEdit = (TextView) findViewById(R.id.unitViewForEdit);
        riseAboveEdit = (EditText) findViewById(R.id.risesAboveEdit);
        unitViewForAboveEdit = (TextView) findViewById(R.id.unitViewForAboveEdit);
        batteryTextView = (TextView) findViewById (R.id.batteryTextView);
        batteryCheckBox = (CheckBox) findViewById(R.id.batteryCheckBox);
        callCheckBox = (CheckBox) findViewById(R.id.callCheckBox);
        remoteCheckBox = (CheckBox) findViewById(R.id.remoteCheckBox);
        zoneEditText = (EditText) findViewById(R.id.zoneEditText);
        autostartCheckBox = (CheckBox) findViewById(R.id.autostartCheckBox);

        // Created here already because the ad decision below happens before onResume reads the
        // preferences again.
        settings = new AppSettings(this);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        adView = (AdView) findViewById(R.id.adView);

        // With mars_sensor unset an ad request is built and loaded; otherwise the ad view is
        // hidden and never loaded.
        if (!settings.mars_sensor) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("NOT_SPEC").build();
            adView.loadAd(adRequest);
        } else adView.setVisibility(View.GONE);

        activity = this;
    }

    /**
     * Called only at the end of onResume, after the widgets show the stored values, so the
     * setChecked and check calls made while restoring do not reach onCheckedChanged, which would
     * commit or show the unlock message.
     */
    private void setListeners()
    {
        unitRadioGroup.setOnCheckedChangeListener(this);
        dropCheckBox.setOnCheckedChangeListener(this);
        riseAboveCheckBox.setOnCheckedChangeListener(this);
        soundalarmCheckBox.setOnCheckedChangeListener(this);
        callCheckBox.setOnCheckedChangeListener(this);
        remoteCheckBox.setOnCheckedChangeListener(this);
        autostartCheckBox.setOnCheckedChangeListener(this);
        batteryCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Detaches the same widgets as setListeners plus a key listener on the below-threshold field;
     * onPause calls it before saving, and the next onResume attaches them again.
     */
    private void nullListeners()
    {
        unitRadioGroup.setOnCheckedChangeListener(null);
        dropCheckBox.setOnCheckedChangeListener(null);
        autostartCheckBox.setOnCheckedChangeListener(null);
        riseAboveCheckBox.setOnCheckedChangeListener(null);
        soundalarmCheckBox.setOnCheckedChangeListener(null);
        dropBelowEdit.setOnKeyListener(null);
        callCheckBox.setOnCheckedChangeListener(null);
        remoteCheckBox.setOnCheckedChangeListener(null);
        batteryCheckBox.setOnCheckedChangeListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Hides the unlock item once mars_sensor is set; onResume calls invalidateOptionsMenu in
        // that case so the menu is rebuilt and the item disappears after returning from another
        // screen.
        if (settings.mars_sensor) {
            MenuItem priceItem = menu.findItem(R.id.action_unlock);
            priceItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_sensor) {
            Intent sensorIntent = new Intent(this, SensorSettingsActivity.class);
            startActivity(sensorIntent);
            return true;
        }

        if (id == R.id.action_unlock){
            Intent unlockIntent = new Intent(this,UnlockActivity.class);
            startActivity(unlockIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public LayoutInflater getLayoutInflater() {
        return super.getLayoutInflater();
    }

    @Override
    protected void onResume() {

        // A new AppSettings is read on each resume so changes made in other screens, such as the
        // unlock or sensor settings, are seen here.
        settings = new AppSettings(this);

        if (!settings.mars_sensor) {
            adView.resume();
        } else {
            adView.setVisibility(View.GONE);
            adView.destroy();
            invalidateOptionsMenu();
        }

        // The alarm service is stopped while the settings are shown; nothing in this activity
        // starts it again.
        stopService(new Intent(this, FrostAlarmService.class));

        settings.readPreferences();
        unitRadioGroup.requestFocus();

        if (settings.use_fahrenheit) {
            unitRadioGroup.check(R.id.fradioButton);
            // Thresholds are stored in Celsius and shown with one decimal; commas become dots so
            // Float.parseFloat in saveSettings can read the text back, e.g. 2.0 formats as "2,0"
            // in a comma locale and is shown as "2.0".
            dropBelowEdit.setText(String.format("%.1f", settings.celcius2fahrenheit(settings.alert_below_value)).replace(",", "."));
            unitViewForEdit.setText("°F");
            riseAboveEdit.setText((String.format("%.1f", settings.celcius2fahrenheit(settings.alert_above_value)).replace(",", ".")));
            unitViewForAboveEdit.setText("°F");
        } else {
            unitRadioGroup.check(R.id.cradioButton);
            dropBelowEdit.setText(String.format("%.1f", settings.alert_below_value).replace(",", "."));
            unitViewForEdit.setText("°C");
            riseAboveEdit.setText((String.format("%.1f", settings.alert_above_value).replace(",", ".")));
            unitViewForAboveEdit.setText("°C");
        }

        if (settings.alert_below) dropCheckBox.setChecked(true);
        else dropCheckBox.setChecked(false);

        if (settings.alert_above) riseAboveCheckBox.setChecked(true);
        else riseAboveCheckBox.setChecked(false);

        if (settings.sound_alarm) soundalarmCheckBox.setChecked(true);
        else soundalarmCheckBox.setChecked(false);

        if (settings.phone_alert) callCheckBox.setChecked(true);
        else callCheckBox.setChecked(false);

        if (settings.remote_monitoring) remoteCheckBox.setChecked(true);
        else remoteCheckBox.setChecked(false);

        zoneEditText.setText(settings.zone_name);

        if (settings.autostart) autostartCheckBox.setChecked(true);
        else autostartCheckBox.setChecked(false);

        if (settings.battery_low_alert) batteryCheckBox.setChecked(true);
        else batteryCheckBox.setChecked(false);

        // alarm_volume is kept as a fraction and shown as progress times 100, cut toward zero by
        // the int cast, e.g. 0.75 gives 75.
        volumeSeekBar.setProgress((int) (settings.alarm_volume*100));
        volumeSeekBar.setOnSeekBarChangeListener(this);

        // The battery level is used directly as progress and as the percent in the label, e.g. 20
        // makes the label end in "20%".
        batterySeekBar.setProgress(settings.battery_alarm_level);
        batterySeekBar.setOnSeekBarChangeListener(this);

        batteryTextView.setText(getText(R.string.alert_level_text).toString()+Integer.toString(settings.battery_alarm_level)+"%");

        // Listeners go on last; see setListeners for why restoring must happen while they are
        // detached.
        setListeners();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The ad is paused only when onResume did not already destroy it.
        if (! settings.mars_sensor) adView.pause();
        // Listeners are removed before saving; they are reattached at the end of the next
        // onResume.
        nullListeners();
        saveSettings();
        super.onPause();
    }

    /**
     * Request code passed with the call permission request below.
     */
    private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 123;

    /**
     * All three permissions are requested together whenever any one is missing; whether to show
     * the explanation first depends only on the CALL_PHONE rationale flag.
     */
    private void doPermissionsGranting() {
        // Check the call phone, read phone state and answer phone calls permissions
        int phone_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        int readphonestate_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Newer versions end the call through TelecomManager, which needs this one.
        int answer_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS);

        if (    phone_permission != PackageManager.PERMISSION_GRANTED ||
                readphonestate_permission != PackageManager.PERMISSION_GRANTED ||
                answer_permission != PackageManager.PERMISSION_GRANTED) {
            // At least one permission is missing, so ask for permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                // The permission was refused before, so a dialog explaining why it is needed
                // is shown before asking again.
                showMessageOKCancel(
                        "This app needs permission dial out for dial out temperature alarms.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Uses the activity field because this here is the dialog's click
                                // listener.
                                ActivityCompat.requestPermissions(
                                        activity,
                                        new String[]{
                                                Manifest.permission.CALL_PHONE,
                                                Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.ANSWER_PHONE_CALLS
                                        },
                                        MY_PERMISSIONS_REQUEST_CALL_PHONE);
                            }
                        }
                );
            } else ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ANSWER_PHONE_CALLS
                    },
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);

        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog and no permission request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Clears the four trigger and temporary-disable flags so alarm state starts fresh after
     * editing, then parses both threshold fields, converting from Fahrenheit when use_fahrenheit
     * is set so the stored values stay in Celsius.
     */
    private void saveSettings()
    {
        settings.alarm_triggered = false;
        settings.alarm_temporary_disabled = false;
        settings.above_triggered = false;
        settings.below_triggered = false;

        // Any exception, such as an empty or unreadable field, skips the remaining steps: values
        // already assigned stay, alert_below_value becomes 0.5, the zone and autostart steps are
        // not run, and the settings are still committed.
        try {
            if (settings.use_fahrenheit==true) {
                settings.alert_below_value = settings.fahrenheit2celcius(Float.parseFloat(dropBelowEdit.getText().toString()));
                settings.alert_above_value = settings.fahrenheit2celcius(Float.parseFloat(riseAboveEdit.getText().toString()));
            } else {
                settings.alert_below_value = Float.parseFloat(dropBelowEdit.getText().toString());
                settings.alert_above_value = Float.parseFloat(riseAboveEdit.getText().toString());
            }

            // An empty zone field is stored as a single space rather than an empty string.
            if (zoneEditText.getText().length()!=0) {
                settings.zone_name = zoneEditText.getText().toString();
            } else settings.zone_name = " ";

            // Autostart is copied from the checkbox, which the autostart handler keeps unchecked
            // while mars_sensor is unset.
            if (autostartCheckBox.isChecked()) settings.autostart = true;
            else settings.autostart = false;


            settings.commitSettings();
        } catch (Exception e) {
            settings.alert_below_value = 0.5f;
            settings.commitSettings();
        }
    }

    public void callSettings (View v) {
        startActivity(new Intent(getApplicationContext(),CallsettingsActivity.class));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Switching to Fahrenheit shows the stored Celsius thresholds converted, not the text
        // currently in the fields.
        if (i == R.id.fradioButton) {
            settings.use_fahrenheit = true;
            dropBelowEdit.setText(String.format("%.1f", settings.celcius2fahrenheit(settings.alert_below_value)).replace(",", "."));
            unitViewForEdit.setText("°F");
            riseAboveEdit.setText((String.format("%.1f", settings.celcius2fahrenheit(settings.alert_above_value)).replace(",", ".")));
            unitViewForAboveEdit.setText("°F");
        }
        // Switching to Celsius treats the field text as Fahrenheit and converts it; the fallback
        // converts the stored Celsius values to Fahrenheit so the conversion below lands back on
        // them.
        if (i == R.id.cradioButton) {
            settings.use_fahrenheit = false;
            String drop;
            String rise;
            try {
                // Parsing and printing again turns the text into a float string, e.g. "50" becomes
                // "50.0", which is parsed once more below.
                drop = Float.toString(Float.parseFloat(dropBelowEdit.getText().toString()));
                rise = Float.toString(Float.parseFloat(riseAboveEdit.getText().toString()));
            } catch (Exception e) {
                // An unreadable field shows the stored values again.
                drop = Float.toString(settings.celcius2fahrenheit(settings.alert_below_value));
                rise = Float.toString(settings.celcius2fahrenheit(settings.alert_above_value));
            }
            dropBelowEdit.setText(String.format("%.1f",settings.fahrenheit2celcius(Float.parseFloat(drop))).replace(",", "."));
            riseAboveEdit.setText((String.format("%.1f", settings.fahrenheit2celcius(Float.parseFloat(rise))).replace(",", ".")));
            unitViewForEdit.setText("°C");
            unitViewForAboveEdit.setText("°C");
        }
        // Commits the unit flag at once; the shown thresholds are only parsed and stored when
        // saveSettings runs on pause.
        settings.commitSettings();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each case copies the box state into settings and commits immediately; ids without a case
        // change nothing.
        switch (compoundButton.getId()) {
            case R.id.dropCheckBox:
                if (dropCheckBox.isChecked()) settings.alert_below = true;
                else settings.alert_below = false;
                settings.commitSettings();
                break;
            case R.id.risesCheckBox:
                if (riseAboveCheckBox.isChecked()) settings.alert_above = true;
                else settings.alert_above = false;
                settings.commitSettings();
                break;
            case R.id.soundAlarmCheckBox:
                if (soundalarmCheckBox.isChecked()) settings.sound_alarm = true;
                else settings.sound_alarm = false;
                settings.commitSettings();
                break;
            case R.id.batteryCheckBox:
                // Without mars_sensor the box is unchecked again and the unlock message shown, so
                // battery_low_alert keeps its stored value.
                if (settings.mars_sensor) {
                    if (batteryCheckBox.isChecked()) settings.battery_low_alert = true;
                    else settings.battery_low_alert = false;
                    settings.commitSettings();
                } else {
                    batteryCheckBox.setChecked(false);
                    okDialog(this, getText(R.string.unlock_dialog_text).toString());
                }
                break;
            case R.id.callCheckBox:
                if (settings.mars_sensor) {
                    if (callCheckBox.isChecked()) {
                        settings.phone_alert = true;
                        // Permissions are requested only when the alert is switched on; the flag
                        // is set and committed whether or not they are granted.
                        doPermissionsGranting();
                    } else settings.phone_alert = false;
                    settings.commitSettings();
                } else {
                    callCheckBox.setChecked(false);
                    okDialog(this, getText(R.string.unlock_dialog_text).toString());
                }
                break;
            case R.id.remoteCheckBox:
                if (remoteCheckBox.isChecked()) settings.remote_monitoring = true;
                else settings.remote_monitoring = false;
                settings.commitSettings();
                break;
            case R.id.autostartCheckBox:
                // Gated the same way as the battery and call options; here the message is shown
                // before the box is unchecked.
                if (settings.mars_sensor) {
                    if (autostartCheckBox.isChecked()) settings.autostart = true;
                    else settings.autostart = false;
                    settings.commitSettings();
                } else {
                    okDialog(this, getText(R.string.unlock_dialog_text).toString());
                    autostartCheckBox.setChecked(false);
                }
                break;
        }
    }

    /**
     * Opens the system alarm tone picker with the current sound preselected; request code 5 is the
     * one onActivityResult checks.
     */
    public void selectSound(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.alarm_sound));
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 5)
        {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A picked result without a URI leaves the stored sound unchanged.
            if (uri != null) {
                settings.alarm_sound = uri.toString();
                settings.commitSettings();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity before the default back handling finishes this activity.
        startActivity(new Intent(this,MainActivity.class));
        super.onBackPressed();
    }

    public void remoteSettings (View v) {
        startActivity(new Intent(this,RemotesettingsActivity.class));
    }

    /**
     * Every progress step is written and committed; the volume bar maps progress to a fraction,
     * e.g. 40 stores 0.4, and the battery bar updates its label as it moves.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if (seekBar.equals(batterySeekBar)) {
            settings.battery_alarm_level = progress;
            batteryTextView.setText(getText(R.string.alert_level_text).toString() + Integer.toString(settings.battery_alarm_level) + "%");
        } else {
            settings.alarm_volume = (float)progress/100;
        }
        settings.commitSettings();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected void onDestroy() {
        // Skips the ad when mars_sensor is set, since onResume already destroyed it in that case.
        if (! settings.mars_sensor) adView.destroy();
        super.onDestroy();
    }

    public void batterylowSettings(View v) {
    }

    /**
     * Shows a titled message with an OK button that only dismisses it; used for the unlock message
     * when a gated option is turned on.
     */
    private void okDialog(Context context, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Message");
        alert.setMessage(message);
        // set the OK (positive) button. null listener because nothing happens.
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    public void showMonitorHelp(View v) {
        startActivity(new Intent(this,MonitorHelpActivity.class));
    }
}
