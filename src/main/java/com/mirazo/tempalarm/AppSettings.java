/*
 * Keeps the app's settings in a private SharedPreferences file named "settings" and copies them
 * into public fields, so other classes read and change plain values. The constructor writes
 * defaults when the stored first_run flag is true or absent, then readPreferences loads every key
 * into the fields. After changing fields, a caller must run commitSettings, which writes them all
 * back in one synchronous commit. Each key has to be kept in step across createDefaultPreferences,
 * readPreferences and commitSettings. The class also has device helpers that read the battery
 * broadcast, the sensor list, running services and network interfaces, plus Celsius and Fahrenheit
 * conversion.
 */
package com.mirazo.tempalarm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class AppSettings  {
    //create an instance of shared prefrences, an editor instance and an instance of context object
    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and shared by createDefaultPreferences and
     * commitSettings; puts stay buffered in it until commit is called.
     */
    private SharedPreferences.Editor preferencesEditor;
    private Context context;

    //Define preference variables
    public boolean first_run;
    /**
     * Boxed Long, loaded with -1 when the key is missing; commitSettings never writes it back, so
     * it keeps the time stored by createDefaultPreferences.
     */
    public Long first_run_time;
    /**
     * Static, so one value is shared by every AppSettings instance, and each readPreferences call
     * overwrites it for all of them.
     */
    public static boolean mars_sensor;
    public boolean ambient_sensor_present;
    public boolean use_ambient_sensor;
    public boolean use_battery_sensor;
    public boolean alert_below;
    public float alert_below_value;
    public boolean below_triggered;
    public boolean alert_above;
    public float alert_above_value;
    public boolean above_triggered;
    public String alarm_sound; //URI of selected sound
    public boolean alarm_triggered; // Indicates whether alarm is triggered
    public float alarm_volume;
    public boolean sound_alarm;
    public boolean email_alert;
    public boolean sms_alert;
    public boolean phone_alert;
    public String phonenumber;
    public boolean use_fahrenheit;
    public int callduration;
    public boolean alarm_temporary_disabled;
    /**
     * Read with a fallback of -1000 when the key is absent, while createDefaultPreferences stores
     * 0.0.
     */
    public float current_ambient_temp;
    public boolean remote_monitoring;
    public int server_port;
    public String zone_name;
    /**
     * These initial values never last past construction, because the constructor's readPreferences
     * call assigns every one of them, from storage or from its own fallbacks.
     */
    public boolean autostart = false;
    public boolean battery_low_alert = true;
    public int battery_alarm_level = 15;
    public int temperature_compensation = 0;
    public boolean nodoze = false;
    public int startup_count;
    public AppSettings (Context context){
        this.context = context;
        // Every instance opens the same "settings" file, so a value committed by one instance
        // reaches another only when that other instance calls readPreferences again.
        this.sharedPreferences = context.getSharedPreferences("settings", context.MODE_PRIVATE);
        this.preferencesEditor = sharedPreferences.edit();
        //Create default settings in case it is the first run
        if(sharedPreferences.getBoolean(
                "first_run", true)) {
            // getBoolean returns true when the key is missing, so a fresh install takes this
            // branch; since createDefaultPreferences itself stores first_run as true, defaults are
            // written again on every construction until some commitSettings call stores first_run
            // as false.
            createDefaultPreferences();
        }
        // Runs after the defaults, so the fields pick up the values just committed rather than
        // readPreferences' own fallbacks.
        readPreferences();
    }
//This function is to be edited when new preference is added
    public void createDefaultPreferences(){
        //if the app is run for the first time, always create default settings
        preferencesEditor.putLong("first_run_time", System.currentTimeMillis());
        preferencesEditor.putBoolean("first_run", true);
        preferencesEditor.putInt("startup_count", 1);
        preferencesEditor.putBoolean("mars_sensor", false);
        // Exactly one of use_ambient_sensor and use_battery_sensor ends up true, and the battery
        // is chosen when no ambient temperature sensor is found.
        if(ambientSensorPresent()){
            preferencesEditor.putBoolean("ambient_sensor_present", true);
            preferencesEditor.putBoolean("use_ambient_sensor", true);
            preferencesEditor.putBoolean("use_battery_sensor", false);
        }else{
            preferencesEditor.putBoolean("ambient_sensor_present", false);
            preferencesEditor.putBoolean("use_ambient_sensor", false);
            preferencesEditor.putBoolean("use_battery_sensor", true);
        }
        preferencesEditor.putBoolean("use_fahrenheit", true);
        // the following are the different settings for the alarm
        // Set temperature limits to 2 C and 35 C (35.6 F and 95 F)
        preferencesEditor.putBoolean("alert_below", true);
        preferencesEditor.putFloat("alert_below_value", 2.0f);
        preferencesEditor.putBoolean("below_triggered", false);
        preferencesEditor.putBoolean("alert_above", true);
        preferencesEditor.putFloat("alert_above_value", 35f);
        preferencesEditor.putBoolean("above_triggered", false);
        //Fetch the default alarm sound URI with the following line:
        try{
            // getActualDefaultRingtoneUri can return null, and toString then throws a
            // NullPointerException that the same catch handles; in either failure alarm_sound is
            // not stored, so readPreferences later supplies its fallback string.
            Uri defaulturi =  RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE);
            preferencesEditor.putString("alarm_sound", defaulturi.toString() );
        }catch(Exception e){
            //On first run possibly catch the permission exception
                Toast.makeText(context, "Ensure this app has permission to access storage then try again.", Toast.LENGTH_LONG).show();
        }
        // These puts do not depend on the ringtone lookup, so they are still buffered after a
        // caught exception and go out with the final commit.
        preferencesEditor.putBoolean("alarm_triggered", false);
        preferencesEditor.putFloat("alarm_volume", 0.8f);
        preferencesEditor.putBoolean("sound_alarm", true);
        preferencesEditor.putBoolean("email_alert", false);
        preferencesEditor.putBoolean("sms_alert", false);
        preferencesEditor.putBoolean("phone_alert", false);
        preferencesEditor.putString("phonenumber", "+1");
        preferencesEditor.putInt("callduration", 20);
        preferencesEditor.putBoolean("alarm_temporary_disabled", false);
        preferencesEditor.putFloat("current_ambient_temp", 0.0f);
        preferencesEditor.putBoolean("remote_monitoring", false);
        preferencesEditor.putInt("server_port", 8055);
        preferencesEditor.putString("zone_name", "Hydroponics Lab");
        preferencesEditor.putBoolean("autostart", false);
        preferencesEditor.putBoolean("battery_low_alert", false);
        preferencesEditor.putInt("battery_alarm_level", 15);
        preferencesEditor.putInt("temperature_compensation", 0);
        preferencesEditor.putBoolean("nodoze", false);
        // commit writes synchronously; without it none of the buffered puts above would reach
        // storage.
        preferencesEditor.commit(); // This line must always be called at the end of this function - very
        // important !!!!
    }

    /**
     * Each getter returns the stored value and uses its second argument only when the key is
     * absent; a key stored under a different type makes the getter throw ClassCastException.
     */
    public void readPreferences(){
        first_run = sharedPreferences.getBoolean("first_run", true);
        first_run_time = sharedPreferences.getLong("first_run_time", -1);
        mars_sensor = sharedPreferences.getBoolean("mars_sensor", false);
        ambient_sensor_present = sharedPreferences.getBoolean("ambient_sensor_present", false);
        use_ambient_sensor = sharedPreferences.getBoolean("use_ambient_sensor", false);
        use_battery_sensor = sharedPreferences.getBoolean("use_battery_sensor", false);
        use_fahrenheit = sharedPreferences.getBoolean("use_fahrenheit", false);
        //the following are the different settings for the alarm
        alert_below = sharedPreferences.getBoolean("alert_below", false);
        alert_below_value = sharedPreferences.getFloat("alert_below_value", 2.0f);
        below_triggered = sharedPreferences.getBoolean("below_triggered", false);
        alert_above = sharedPreferences.getBoolean("alert_above", false);
        alert_above_value = sharedPreferences.getFloat("alert_above_value", 2.0f);
        above_triggered = sharedPreferences.getBoolean("above_triggered", false);
        alarm_sound = sharedPreferences.getString("alarm_sound", "error");
        alarm_triggered = sharedPreferences.getBoolean("alarm_triggered", false);
        alarm_volume = sharedPreferences.getFloat("alarm_volume", 0.8f);
        sound_alarm = sharedPreferences.getBoolean("sound_alarm", false);
        email_alert = sharedPreferences.getBoolean("email_alert", false);
        sms_alert = sharedPreferences.getBoolean("sms_alert", false);
        phone_alert = sharedPreferences.getBoolean("phone_alert", false);
        phonenumber = sharedPreferences.getString("phonenumber", "+1");
        callduration = sharedPreferences.getInt("callduration", 20);
        alarm_temporary_disabled = sharedPreferences.getBoolean("alarm_temporary_disabled", false);
        current_ambient_temp = sharedPreferences.getFloat("current_ambient_temp", -1000);
        remote_monitoring = sharedPreferences.getBoolean("remote_monitoring", false);
        server_port = sharedPreferences.getInt("server_port", 8054);
        zone_name = sharedPreferences.getString("zone_name", "Hydroponics Lab");
        autostart = sharedPreferences.getBoolean("autostart", false);
        battery_alarm_level = sharedPreferences.getInt("battery_alarm_level", 15);
        battery_low_alert = sharedPreferences.getBoolean("battery_low_alert", false);
        temperature_compensation = sharedPreferences.getInt("temperature_compensation", 0);
        nodoze = sharedPreferences.getBoolean("nodoze", false);
    }

    //this is supposed to be the master function to write all the settings to persistent storage,
    //so the function should be invoked from all activities or locations where settings have chnaged
    public void commitSettings(){
        // Writes back every field that readPreferences loads, so one call persists any change.
        // Because every field is written, an instance read earlier overwrites values that another
        // instance has committed since.
        preferencesEditor.putBoolean("first_run", first_run);
        // Writes the shared static value, which may have been set through any instance.
        preferencesEditor.putBoolean("mars_sensor", mars_sensor);
        preferencesEditor.putBoolean("ambient_sensor_present", ambient_sensor_present);
        preferencesEditor.putBoolean("use_ambient_sensor", use_ambient_sensor);
        preferencesEditor.putBoolean("use_battery_sensor", use_battery_sensor);
        preferencesEditor.putBoolean("use_fahrenheit", use_fahrenheit);
        preferencesEditor.putBoolean("alert_below", alert_below);
        preferencesEditor.putFloat("alert_below_value", alert_below_value);
        preferencesEditor.putBoolean("below_triggered", below_triggered);
        preferencesEditor.putBoolean("alert_above", alert_above);
        preferencesEditor.putFloat("alert_above_value", alert_above_value);
        preferencesEditor.putBoolean("above_triggered", above_triggered);
        preferencesEditor.putString("alarm_sound", alarm_sound);
        preferencesEditor.putFloat("alarm_volume", alarm_volume);
        preferencesEditor.putBoolean("alarm_triggered", alarm_triggered);
        preferencesEditor.putBoolean("sound_alarm", sound_alarm);
        preferencesEditor.putBoolean("email_alert", email_alert);
        preferencesEditor.putBoolean("sms_alert", sms_alert);
        preferencesEditor.putBoolean("phone_alert", phone_alert);
        preferencesEditor.putString("phonenumber", phonenumber);
        preferencesEditor.putInt("callduration", callduration);
        preferencesEditor.putBoolean("alarm_temporary_disabled", alarm_temporary_disabled);
        preferencesEditor.putFloat("current_ambient_temp", current_ambient_temp);
        preferencesEditor.putBoolean("remote_monitoring", remote_monitoring);
        preferencesEditor.putInt("server_port", server_port);
        preferencesEditor.putString("zone_name", zone_name);
        preferencesEditor.putBoolean("autostart", autostart);
        preferencesEditor.putBoolean("battery_low_alert", battery_low_alert);
        preferencesEditor.putInt("battery_alarm_level", battery_alarm_level);
        preferencesEditor.putInt("temperature_compensation", temperature_compensation);
        preferencesEditor.putBoolean("nodoze", nodoze);
        // Blocks the calling thread until the file is written.
        preferencesEditor.commit();  // this line is very important
    }

    /**
     * Returns true only when the sensor manager reports a default TYPE_AMBIENT_TEMPERATURE sensor;
     * a null result or any exception from the lookup gives false.
     */
    private boolean ambientSensorPresent(){
        boolean exists = true;
        SensorManager sensorMgr = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
            try {
                sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            }catch(Exception e) {
                exists = false;
            }
            if (sensor == null){
                exists = false;      //No temperature sensor present
            }
        return exists;
    }
    public float getBatteryTemp(){
        // With a null receiver nothing is registered; the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2; a missing extra
        // yields -1, which becomes -0.1.
        float f_temp = temp/10.0f;
        return(f_temp);
    }

    /**
     * Compares the given fully qualified class name with each of up to 200 running services and
     * keeps scanning after a match. On Android 8.0 and later, getRunningServices reports only the
     * caller's own services.
     */
    public boolean isServiceRunningbys(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(200);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

            if(runningServiceInfo.service.getClassName().equals(serviceName)){
                serviceRunning = true;

            }
        }
        return serviceRunning;
    }

    /**
     * Same check keyed by a Class object, with no cap on the number of entries, returning at the
     * first match.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every address of every interface and keeps the last site-local one, such as
     * 192.168.x.x or 10.x.x.x, so with two matches the one enumerated later wins; returns an empty
     * string when none is found.
     */
    public String getIpAddress() {
        String address = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        address = inetAddress.getHostAddress();
                    }
                }

            }
        } catch (SocketException e) {
            e.printStackTrace();
            // The error text is appended to whatever address was found before the failure, so
            // callers get a message string instead of an exception.
            address += "Something Wrong! " + e.toString() + "\n";
        }
        return address;
    }

    public float celcius2fahrenheit(float celsius){
        // 35 C gives 35*1.8+32 = 95 F, and 2 C gives 35.6 F.
        return((celsius*1.8f)+32.0f);
    }

    public float fahrenheit2celcius(float fahrenheit){
        // Inverse of celcius2fahrenheit: 95 F gives (95-32)/1.8 = 35 C, give or take float
        // rounding.
        return((fahrenheit-32.0f)/1.8f);
    }
}
