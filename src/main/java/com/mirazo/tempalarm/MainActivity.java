/*
 * Main screen that reads a temperature every three seconds and shows it in Celsius or Fahrenheit,
 * while keeping FrostAlarmService started and bound so its alarm can be silenced from here.
 * onResume reloads AppSettings, starts the service if it is not running, binds to it, connects to
 * Google Play billing and posts timerRunnable. onPause unbinds and removes the runnable, so
 * reading and binding happen only while the screen is in front. A successful billing connection
 * queries purchase history, and an "unlock" purchase sets mars_sensor, which hides the banner ad
 * and the unlock menu item. The options menu opens the other screens, sharing and a dialog that
 * stops the service and closes the app.
 */
package com.mirazo.tempalarm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MainActivity extends AppCompatActivity implements SensorEventListener,BillingClientStateListener,PurchaseHistoryResponseListener,PurchasesUpdatedListener {
    /**
     * Created on the activity's thread, so timerRunnable and its 3000 ms reposts run on the main
     * thread and may touch the views directly.
     */
    private Handler handler = new Handler();
    private AdView adView=null;
    private BillingClient mBillingClient;
    /**
     * Holds the doze dialog only while it is shown; the dismiss listener sets it back to null.
     */
    private AlertDialog dialogDoze=null;
    public TextView tempView=null;
    public TextView templabelView=null;
    private TextView IPTextView=null;
    public TextView zoneView=null;
    private Button stopalarmButton=null;
    private AppSettings settings=null;
    /**
     * Assigned in onServiceConnected; read it only while sBound is true.
     */
    FrostAlarmService theService;
    private boolean sBound=false;
    private NotificationManager notificationManager=null;
    private SensorManager sensorManager=null;
    private Sensor tempSensor=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("temperature alarm", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tempView=(TextView)findViewById(R.id.tempView);
        IPTextView=(TextView)findViewById(R.id.IPTextView);
        templabelView=(TextView)findViewById(R.id.templabelView);
        zoneView=(TextView)findViewById(R.id.zoneNameView);
        stopalarmButton=(Button)findViewById(R.id.stopalarmButton);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/html");
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_text)));
                startActivity(Intent.createChooser(shareIntent,getString(R.string.share_title)));
            }
        });
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        settings = new AppSettings(this);
        // The sensor objects are fetched only when an ambient sensor is reported, and
        // getAmbientTemp uses them directly, so that path must run only when the ambient sensor is
        // in use.
        if(settings.ambient_sensor_present) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        }
        //ADS STUFF
        adView = (AdView)findViewById(R.id.adView);
        // Ads load only while mars_sensor is false; otherwise the view is removed from the layout.
        if(!settings.mars_sensor){
            AdRequest adRequest;
            // Devices added as test devices receive test ads instead of live ones.
            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("NOT_SPEC").build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
//DOZE NOTICE
        checkDoze();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // onResume calls invalidateOptionsMenu once mars_sensor is set, so this runs again and
        // hides the unlock entry after a purchase is found.
        if(settings.mars_sensor) {
            MenuItem unlockItem = menu.findItem(R.id.action_unlock);
            unlockItem.setVisible(false);
        }
        return true;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return super.getLayoutInflater();
    }

    private void checkDoze() {
//DOZE NOTICE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent doze = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // The dialog appears only when the app is still under battery optimization, the system
            // settings screen for it exists, and the user has not chosen "don't ask" before.
            if (batteryOptimizing(this) &&
                    (getPackageManager().resolveActivity(doze, 0) != null) &&
                    !settings.nodoze) {
                @SuppressLint("InflateParams") View view=LayoutInflater.from(this).inflate(R.layout.doze,null,false);
                final CheckBox cbDontAsk=(CheckBox)view.findViewById(R.id.cbDontAsk);
                dialogDoze=new AlertDialog.Builder(this)
                        .setView(view)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both buttons store the checkbox state, so ticking it
                                        // stops the dialog on later launches whichever button is
                                        // pressed; only "yes" opens the settings screen.
                                        settings.nodoze=cbDontAsk.isChecked();
                                        settings.commitSettings();
                                        startActivity(doze);
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        settings.nodoze=cbDontAsk.isChecked();
                                        settings.commitSettings();
                                    }
                                })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Clearing the reference lets dialogDoze show whether the dialog
                                // is still on screen.
                                dialogDoze=null;
                            }
                        })
                        .create();
                dialogDoze.show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean batteryOptimizing(Context ctxt) {
        PowerManager pm=(PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations is true when the app is exempt, so the negation returns
        // true while Doze can still limit the app.
        return (!pm.isIgnoringBatteryOptimizations(ctxt.getPackageName()));
    }

    private float celcius2fahrenheit(float temp_celcius){
        // Example: 20 °C gives 20 × 1.8 + 32 = 68 °F.
        return ((temp_celcius * 1.8f) + 32);
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            settings.readPreferences();
            // Stores the first value of the ambient sensor event, which is in degrees Celsius, for
            // getAmbientTemp to return on a later tick.
            settings.current_ambient_temp = event.values[0];
            settings.commitSettings();
            // Unregistering after one reading means the sensor runs only for one event per
            // getAmbientTemp call instead of continuously.
            sensorManager.unregisterListener(this);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
//noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(MainActivity.this, AlarmSettingsActivity.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.action_about) {
            Intent i = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(i);
            return true;
        }
        if(id == R.id.action_close){
            confirmDialog(this);
            return true;
        }
        if(id == R.id.action_unlock){
            Intent i = new Intent(MainActivity.this, UnlockActivity.class);
            startActivity(i);
            return true;
        }
        if(id == R.id.action_share){
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/html");
            // Add data to the intent, the receiving app will decide
            // what to do with it.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_text)));
            startActivity(Intent.createChooser(shareIntent,getString(R.string.share_title)));
            return true;
        }
        if(id == R.id.action_privacy){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://tempalarm-vendor.example/temperature-alarm-privacy-policy"));
            startActivity(Intent.createChooser(intent, "Read privacy policy with:"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public float getBatteryTemp() {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int tempraw = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // The battery extra is in tenths of a degree Celsius: 253 gives 25.3; a missing extra
        // gives -1, which becomes -0.1.
        return ((float)tempraw/10);
    }

    public float getAmbientTemp(){
        // Registration is asynchronous, so this returns the value stored by the previous
        // onSensorChanged, and the new reading is only seen on a later tick.
        sensorManager.registerListener(this, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
        return settings.current_ambient_temp;
    }

    public void stopAlarm(View view){
        // The flag is cleared only when bound; the button is hidden either way.
        if(sBound){
            theService.alarm_triggered=false;
        }
        stopalarmButton.setVisibility(View.GONE);
    }

//CONFIRM DIALOG
    private void confirmDialog(Context context){
        // Not cancelable and not closable by touching outside, so the user must pick yes or no.
        final AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog)).create();
        alert.setTitle(getText(R.string.please_confirm_text).toString());
        alert.setMessage(getText(R.string.confirm_dialog_text));
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.yes_text).toString(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        // unbindService throws when nothing is bound, hence the sBound check
                        // before stopping the service and finishing.
                        if(sBound) {
                            unbindService(sConnection);
                        }
                        stopService(new Intent(getApplicationContext(), FrostAlarmService.class));
                        finish();
                    }
                });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.no_text).toString(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
        alert.show();
    }

//IMPORTANT DIALOG
    private void importantDialog(Context context){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.content_important_notice, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

        alertDialog.setTitle(getText(R.string.important_dialog_heading).toString());
        alertDialog.show();
    }

    @Override
    protected void onResume() {

        // A new billing client is built and connected on every resume; onBillingSetupFinished then
        // queries purchases.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mBillingClient.startConnection(this);

        // A fresh AppSettings each resume picks up changes made on the settings screens.
        settings = new AppSettings(this);

        // first_run is cleared and committed before the notice, so the notice about the missing
        // ambient sensor appears at most once.
        if (settings.first_run) {
            settings.first_run = false;
            settings.commitSettings();
            if(!settings.ambient_sensor_present) {
                importantDialog(this);
            }
        }

        // After an unlock the ad view is destroyed here and the menu rebuilt so
        // onCreateOptionsMenu can hide the unlock item.
        if(!settings.mars_sensor) {
            adView.resume();
        } else {
            adView.setVisibility(View.GONE);
            adView.destroy();
            invalidateOptionsMenu();
        }

        settings.readPreferences();
        zoneView.setText(getText(R.string.zone_name) + settings.zone_name);

        // From Android O the platform requires startForegroundService for this start, and the
        // started service then has to call startForeground soon after.
        if(!settings.isServiceRunning(FrostAlarmService.class)) {
            Intent i = new Intent(this, FrostAlarmService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        }

        // Binding completes later in onServiceConnected, which sets theService, sBound and the
        // stop button.
        bindService(new Intent(this, FrostAlarmService.class), sConnection , Context.BIND_AUTO_CREATE );

        // When sBound is already set, this uses the service reference from an earlier connection;
        // the new binding updates the button again once it connects.
        if(sBound) {
            if (theService.alarm_triggered && settings.sound_alarm) {
                stopalarmButton.setVisibility(View.VISIBLE);
            } else {
                stopalarmButton.setVisibility(View.GONE);
            }
        }

        if (settings.remote_monitoring) {
            String ip = settings.getIpAddress();
            // An empty address is treated as no network and shown in red; otherwise the text reads
            // the server_ip label, the address, the server_port label and the port.
            if (ip.equalsIgnoreCase("")) {
                IPTextView.setTextColor(Color.RED);
                IPTextView.setText(getText(R.string.error_no_network));
            } else {
                IPTextView.setTextColor(Color.WHITE);
                IPTextView.setText(getText(R.string.server_ip) + " ");
                IPTextView.append(ip + " ");
                IPTextView.append(getText(R.string.server_port) + " ");
                IPTextView.append(Integer.toString(settings.server_port));
            }
        } else {
            // A single space clears the line while keeping the view's height.
            String ip = " ";
            IPTextView.setText(ip);
        }

        // Starts the refresh loop at once; onPause removes it so that resuming never runs two
        // loops at the same time.
        handler.post(timerRunnable);

        super.onResume();
    }

    protected void onPause() {
        if(!settings.mars_sensor){
            adView.pause();
        }
        // unbindService throws IllegalArgumentException when the binding never completed; that
        // exception is swallowed so onPause always goes on.
        try {
            unbindService(sConnection);
        } catch ( Exception e ) {
        }

        // Without this the runnable would keep reposting itself and reading sensors while the
        // screen is hidden.
        handler.removeCallbacks(timerRunnable);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // With mars_sensor set, the ad view was already destroyed in onResume.
        if(!settings.mars_sensor){
            adView.destroy();
        }
        super.onDestroy();
    }

    private ServiceConnection sConnection= new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The cast works only because FrostAlarmService returns its LocalBinder from the same
            // process.
            FrostAlarmService.LocalBinder myBinder= (FrostAlarmService.LocalBinder) binder;
            theService=myBinder.getService();
            if(theService.alarm_triggered && settings.sound_alarm){
                stopalarmButton.setVisibility(View.VISIBLE);
            } else {
                stopalarmButton.setVisibility(View.GONE);
            }
            sBound=true;
        }

        public void onServiceDisconnected(ComponentName className) {
            sBound=false;
        }
    };

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The address is refreshed on every tick so that network changes show without leaving
            // the screen.
            if (settings.remote_monitoring) {
                String ip = settings.getIpAddress();
                if (ip.equalsIgnoreCase("")) {
                    IPTextView.setTextColor(Color.RED);
                    IPTextView.setText(getApplicationContext().getText(R.string.error_no_network));
                } else {
                    IPTextView.setTextColor(Color.WHITE);
                    IPTextView.setText(getText(R.string.server_ip) + " ");
                    IPTextView.append(ip + " ");
                    IPTextView.append(getText(R.string.server_port) + " ");
                    IPTextView.append(Integer.toString(settings.server_port));
                }
            } else {
                String ip = " ";
                IPTextView.setText(ip);
            }

            float temperature;

            // Compensation is added in Celsius before any conversion: a raw battery value of 253
            // with compensation 2 gives 27.3 °C, shown as 81.1 in Fahrenheit.
            if(settings.use_battery_sensor) {
                temperature = (getBatteryTemp() + settings.temperature_compensation);
            } else {
                temperature = (getAmbientTemp() + settings.temperature_compensation);
            }

            if(settings.use_fahrenheit) {
                float temperature_fahren = celcius2fahrenheit(temperature);
                // Formatting uses the default locale, so a comma decimal such as "21,5" is turned
                // into "21.5" before the degree sign is added.
                tempView.setText((String.format("%.1f", temperature_fahren) + "\u00B0").replace(",", "."));
                templabelView.setText(getText(R.string.label_fahrenheit));
            }else {
                tempView.setText((String.format("%.1f", temperature) + "\u00B0").replace(",", "."));
                templabelView.setText(getText(R.string.label_celsius));
            }
            // Reposting itself every 3000 ms keeps the loop going until onPause removes it.
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        
    }

    @Override
    public void onPurchaseHistoryResponse(int responseCode, @Nullable List<Purchase> purchasesList) {
        // Any purchase with SKU "unlock" sets mars_sensor; onResume then completes the unlock by
        // destroying the ad view and rebuilding the menu.
        if(responseCode == BillingClient.BillingResponse.OK && purchasesList != null)
            for (Purchase purchase : purchasesList)
                if(purchase.getSku().equalsIgnoreCase("unlock")){
                    settings.mars_sensor=true;
                    settings.commitSettings();
                    adView.setVisibility(View.GONE);
                }
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        if(billingResponseCode == BillingClient.BillingResponse.OK) {
            // Purchase history is requested only after a successful setup; the answer comes back
            // in onPurchaseHistoryResponse.
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this);
        }
    }
}
