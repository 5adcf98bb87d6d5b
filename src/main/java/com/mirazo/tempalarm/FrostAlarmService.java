package com.mirazo.tempalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

public class FrostAlarmService extends Service implements  MediaPlayer.OnPreparedListener, SensorEventListener {
    //** Foreground service variables  *
    private NotificationManager mNM;
    private Notification notification;
    private TelecomManager telecomManager;
    private Handler handler = new Handler();

    //************* hardware access variables *********************
    public MediaPlayer mp;
    private AudioManager mAudioManager;
    private Uri sounduri;
    public ITelephony telephonyService;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private TelephonyManager telephonyManager;

    // alarm control variables //
    public boolean alarm_triggered = false;
    private int callduration;
    private AppSettings settings;   // Object to access and store application settings


    // Sensor Variables //
    private Sensor tempSensor;
    private SensorManager sensorManager;
    private Float temperature;

    // Socket Server variables
    private ServerSocket serverSocket;
    private Socket socket;
    private boolean responding = false; // This will toggle between false(read message) and true(send message)
    private String message = "hello"; // default message sent to clients

    // watchdog variables
    private long read_checkin_time;
    private long write_checkin_time;
    private long current_time;
    private int watchdog_timeout = 15000; // All read/write sockets will restart if not checked in this time
    public SocketServerReadThread socketServerReadThread;
    private SocketServerWriteThread socketServerWriteThread;
    private Thread socketServerThread;

    //+++++++++++ END Variable Declarations ++++++++++++++

    private void checkForBatteryLowAlarm() {
        int current_batterylevel = getBatteryLevel();
        if (current_batterylevel <= settings.battery_alarm_level && settings.battery_low_alert) {
            alarm_triggered = true;
            settings.battery_low_alert = false;
            settings.commitSettings();
            settings.readPreferences();
            if (settings.sound_alarm) {
                try {
                    setVolume(settings.alarm_volume);
                    mp.start();
                    // make this activity come to the foreground!
                    Intent alarmwindow = new Intent(getApplicationContext(), MainActivity.class);
                    alarmwindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(alarmwindow);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Media Error trying to start player", Toast.LENGTH_SHORT).show();
                }
            }
            if (settings.phone_alert) {
                makeCall(this.settings.phonenumber);
            }
        }
    }

    private void checkForAlarmTrigger(Float temp) {
        // This method will trigger the alarm sound if either or both the above or below settings are active

        if (settings.alert_below) {
            // check for conditions when alert_below is active and alarm is not temporarily disalbed
            checkForBelowTrigger(temp);
        }

        if (settings.alert_above) {
            checkForAboveTrigger(temp);
        }
    }

    private void checkForAboveTrigger(Float temp) {
        if (temp > settings.alert_above_value) {
            // above alert trigger value     check for alarm_temporary_disabled and alarm_triggered conditions
            if (settings.alarm_temporary_disabled || alarm_triggered) {
                // alarm temporarily disabled from a previous alarm or already triggered
                return;
            } else {
                // alarm not temporarily disabled
                settings.above_triggered = true;
                alarmActions();
            } // if above alarm active but not trigger..

        } // if alert above
    } // method

    private void alarmActions() {
        /* The alarm is temporarily disabled once triggered to prevent repeated triggering;
        temporaryDisableControl() clears it once the temperature is one degree back in range.
        */
        try {
            alarm_triggered = true;
            settings.alarm_temporary_disabled = true;
            settings.commitSettings();
            Log.e("alarmActions()", "settings.sound_alarm reads as:" + Boolean.toString(settings.sound_alarm));
            if (settings.sound_alarm) {
                // start the mediaplayer only if settings indicate sound is required
                try {
                    setVolume(settings.alarm_volume);
                    mp.start();

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Media Error trying to start player", Toast.LENGTH_SHORT).show();
                }
                // make this activity come to the foreground!
                Intent alarmwindow = new Intent(getApplicationContext(), MainActivity.class);
                alarmwindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(alarmwindow);

            } // if sound alarm
            if (settings.phone_alert) {
                makeCall(this.settings.phonenumber);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Alarm Activity Start error" + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("Activity start error", e.getMessage().toString());
        } // try-catch

    } // end method

    private void checkForBelowTrigger(Float temp) {
        if (temp < settings.alert_below_value) {
            // below alert trigger value     check for alarm_temporary_disabled and alarm_triggered conditions
            if (settings.alarm_temporary_disabled || alarm_triggered) {
                // alarm temporarily disabled from a previous alarm or already triggered
                return;
            } else {
                // alarm not temporarily disabled
                settings.below_triggered = true;
                alarmActions();
            } // if below alarm active but not trigger..
        } // if alert below
    }

    private void doAlarmStopIfRequired() {
        // pause the sound once the alarm is no longer triggered
        if (!alarm_triggered) {
            try {
                if (mp.isPlaying()) {
                    mp.pause();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error trying to pause sound", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void temporaryDisableControl(Float temp) {
        // check for conditions to clear alarm_temporary_disabled. The alarm setting must be in a triggered state
        // and the temperature one degree back in range from the active trigger
        if (settings.alarm_temporary_disabled) {
            // if alarm_temporary disable check if we are back in range

            Log.e("tempDisable:", "alarm_temporary_disbled is TRUE");
            if (settings.below_triggered) {
                Log.e("tempDisable(below):", "settings.below_triggered is TRUE");
                if (temp - 1 > settings.alert_below_value) {
                    //  back in range, reset disable boolean and triggered boolean
                    settings.alarm_temporary_disabled = false;
                    settings.below_triggered = false;
                    settings.commitSettings();
                    settings.readPreferences();
                    Log.e("tempDisable(below):", "setting.below.triggered was read as:" + Boolean.toString(settings.below_triggered));
                }
            }
            if (settings.above_triggered) {
                if (temp + 1 < settings.alert_above_value) {
                    // back in range
                    settings.alarm_temporary_disabled = false;
                    settings.above_triggered = false;
                    settings.commitSettings();
                    settings.readPreferences();
                    Log.e("tempdisable above:", "setting temporary to false");
                }
            }
        }// if temporary disaled
    }// method

    private Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            /*
            Read and write threads alternate in a loop, each with a 6 second socket timeout.
            If either thread has not checked in within the watchdog timeout, we restart the socketServerThread.
             */
            current_time = System.currentTimeMillis();
            settings.readPreferences(); // refresh settings
            if (settings.remote_monitoring) {
                if (((current_time - write_checkin_time) > watchdog_timeout) || ((current_time - read_checkin_time) > watchdog_timeout)) {
                    // One of the threads got stuck.. nullify them and restart the serverthread
                    socketServerReadThread = null;
                    socketServerWriteThread = null;
                    socketServerThread = null;
                    // frees the port that the old thread still holds in accept()
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        Log.e("watchdog", "trying to close socket...");
                    }
                    socketServerThread = new Thread(new SocketServerThread());
                    socketServerThread.start();
                } // If
            } // check if enaled
            handler.postDelayed(this, watchdog_timeout);
        }  // end runnable run
    }; // end Watchdog runnable

    private Runnable calltimerRunnable = new Runnable() {
        @Override
        public void run() {
            callduration--;
            if (callduration > 0) {
                // keep ticking down

                handler.postDelayed(this, 1000);
            } else {
                // end the call
                try {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telecomManager.endCall();
                    else telephonyService.endCall();
                    telephonyManager = null;
                    callduration = settings.callduration;
                    Toast.makeText(getApplicationContext(), "ending call", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error ending call: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                }
            }
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            /* Call states
            CALL_STATE_IDLE: No activity state; phone is neither ringing nor in a call. Constant Value: 0
            CALL_STATE_OFFHOOK: Off-hook state; a call is in progress. Constant Value: 2
            CALL_STATE_RINGING: Ringing or waiting state. Constant Value: 1
            */

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!settings.sound_alarm) {
                        alarm_triggered = false; // used to ensure program exists if called for phone alert only..
                        settings.commitSettings();
                    }
                    // phone idle (either call canceled or ended by calltimerRunnable)
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // phone connected - starts the call duration timer
                    handler.postDelayed(calltimerRunnable, 1000);

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // incoming call ringing

                    break;
            } // switch

        } // callstatechanged
    };

    public void makeCall(String phonenumber) {
        if (Build.VERSION.SDK_INT > 26) {
            this.telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            Uri uri = Uri.fromParts("tel", phonenumber, null);
            Bundle extras = new Bundle();
            // start the call on the speaker phone
            extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
            telecomManager.placeCall(uri, extras);
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        } else {
            try {
                telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                Class cls = Class.forName(telephonyManager.getClass().getName());
                Method m = cls.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                telephonyService = (ITelephony) m.invoke(telephonyManager);

                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phonenumber));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                startActivity(callIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "makeCall error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    } // makecall


    //+++++++ SOCKET SERVER THREAD
    private class SocketServerThread extends Thread {

        @Override
        public void run() {
            Log.e("SocketServerThread", ".........run start..........................");
            // We make this thread self-sustaining.  It keeps cycling between the read and the write thread
            try {

                serverSocket = new ServerSocket(settings.server_port);
                while (true) {
                    // we Accept the connection determine the  action ..

                    socket = serverSocket.accept();   // the code waits here for a connection
                    Log.e("connection accepted", ".........accepted..........................");
                    // we get a connection which we will read or write depending on the value of the
                    // responding flag.  Initial value of responding is false
                    if (responding) {
                        // listening complete [server responding to client request
                        Log.e("Doing write thread", ".........starting socketserverwritethread..........................");
                        if (socketServerWriteThread == null) {
                            // run on this thread rather than starting a new one
                            socketServerWriteThread = new SocketServerWriteThread(socket, message);
                            socketServerWriteThread.run();
                            responding = false;

                        }
                    } else {
                        // assuming this is the default, we set up to read the incoming request
                        Log.e("Doing readthread", ".........starting socketserverReadthread..........................");
                        socketServerReadThread = new SocketServerReadThread(socket);
                        socketServerReadThread.run();
                        responding = true;
                    }
                    socket.close();

                } // while true
            } catch (IOException e) {

                e.printStackTrace();
            }


        }  // run
    }  // thread


    //+++++++++ SOCKET SERVER READ THREAD CLASS
    private class SocketServerReadThread extends Thread {
        private Socket hostThreadSocket;
        String statusmessage = "";


        SocketServerReadThread(Socket socket) {
            hostThreadSocket = socket;
        }

        @Override
        public void run() {
            read_checkin_time = System.currentTimeMillis();

            try {
                // limit blocking reads to 6 seconds
                hostThreadSocket.setSoTimeout(6000);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];
                int bytesRead;
                InputStream inputStream = hostThreadSocket.getInputStream();
                Log.e("run()", ".........starting read operation..........................");
                /*
                 * read() blocks until this stream has read one or more characters. It returns
                 * the number of characters actually read or -1 if the end of the stream has
                 * been reached.
                 */

                bytesRead = inputStream.read(buffer);
                Log.e("run()", "bytesRead is:" + Integer.toString(bytesRead));
                // -1: the client closed without sending anything
                if (bytesRead > 0) byteArrayOutputStream.write(buffer, 0, bytesRead);

                Log.e("run()", "after outputstream.write:");


                String remotemessage = byteArrayOutputStream.toString("UTF-8");
                Log.e("run()", "remotemessage is " + remotemessage);


                switch (remotemessage) {
                    case "ToggleDataConnection":
                        // change data connection status
                        break;

                    case "report_dataconnection_status":
                        // report data connect status
                        break;

                    case "report_all":
                        message = Float.toString(temperature) + ";" + String.valueOf(getBatteryLevel()) + ";" + settings.zone_name + ";" + Boolean.toString(AppSettings.mars_sensor);


                        break;
                    case "hello":
                        message = "hello";
                        break;

                    default:
                        message = "hello";
                } // switch

                Log.d("socketServerReadThread", "message received is " + message); // "message" must be set for the next write thread..
                statusmessage = "Reply message: " + message + "\n";

            } catch (IOException e) {

                Log.e("serverrun", e.getMessage().toString());
                e.printStackTrace();
                socketServerReadThread = null;

            }

        }

    }


    //+++++++++++++++++++++++++++++++ Socket server write thread class
    private class SocketServerWriteThread extends Thread {
        private Socket hostThreadSocket;


        SocketServerWriteThread(Socket socket, String msg) {
            hostThreadSocket = socket;


        }


        @Override
        public void run() {

            write_checkin_time = System.currentTimeMillis();
            try {
                hostThreadSocket.setSoTimeout(6000);

                OutputStream outputStream;
                outputStream = hostThreadSocket.getOutputStream();
                PrintStream printStream = new PrintStream(outputStream);
                printStream.print(message);
                printStream.close();


                socketServerWriteThread = null;

            } catch (IOException e) {
                e.printStackTrace();

                message += "Something wrong! " + e.toString() + "\n";
                socketServerWriteThread = null;
            }
        }

    }


    //+++++++++++++++++++++++++++++  Service overrides  ++++++++++++++++++++++++++++++++
    @Override
    public void onCreate() {
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Alarm Service Taking CPU wakelock");

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pending_intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // this notification.  We set the icon, title, text and content intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("onCreate", "--------Build.VERSION.SDK_INT >= Build.VERSION_CODES.O-------------------");
            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            notificationChannel.setSound(null, null);
            mNM.createNotificationChannel(notificationChannel);


            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getText(R.string.service_title))
                    .setContentText(getText(R.string.service_event))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pending_intent)
                    .build();

        } else {
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.service_title))
                    .setContentText(getText(R.string.service_event))
                    .setContentIntent(pending_intent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .getNotification();

        }//else
        startForeground(456789, notification);

    }//on create


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.wakeLock.acquire();

        // we initialize variables on start...
        settings = new AppSettings(this);

        settings.alarm_triggered = false;
        settings.alarm_temporary_disabled = false;
        settings.above_triggered = false;
        settings.below_triggered = false;
        settings.commitSettings();


        if (settings.ambient_sensor_present) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        }
        // Initialize the current temperature to reflect actual reading
        temperature = getTemperature() + settings.temperature_compensation;

        callduration = settings.callduration;
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        try {
            sounduri = Uri.parse(settings.alarm_sound);
            mp = MediaPlayer.create(getApplicationContext(), sounduri);

            // Add additional listeners....
            mp.setOnPreparedListener(this);
            mp.setLooping(true);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Media Error initializing", Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "Ensure this app has permission to access storage.", Toast.LENGTH_LONG).show();
        }


        if (settings.remote_monitoring) {
            write_checkin_time = System.currentTimeMillis();
            read_checkin_time = write_checkin_time;   // watchdog won't give problems because they are so close

            socketServerThread = new Thread(new SocketServerThread());
            socketServerThread.start();

            handler.postDelayed(this.watchdogRunnable, watchdog_timeout); // 15 seconds
        }

        return START_STICKY;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        FrostAlarmService getService() {
            // Return this instance so clients can call public methods
            return FrostAlarmService.this;
        }
    }

    /// I don't need it but it is required to extend this class
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    // ambient sensor methods and variables  ++++++++++++++++++++++++++++++++++

    public float getBatteryTemp() {
        Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        return (temp / 10f);
    }

    public int getBatteryLevel() {
        Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    // media player code
    @Override
    public void onPrepared(MediaPlayer mp) {
        // We already got the volume above but lets start over

        setVolume(settings.alarm_volume);
        handler.post(timerRunnable);  // starts reading sensor

    } // mediaplayer Prepared

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // This is executes every second ...  we will set updates as required
            settings.readPreferences(); // refresh settings

            // Check settings for conditions to exit settings
            //  Keep playing sound until user clears the alarm
            doAlarmStopIfRequired();
            temperature = getTemperature() + settings.temperature_compensation;
            temporaryDisableControl(temperature);
            checkForAlarmTrigger(temperature);
            if (settings.battery_low_alert) {
                checkForBatteryLowAlarm();
            } // If
            handler.postDelayed(this, 1000);  // end runnable
        }  // end run
    };

    private void setVolume(float percent) {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = (int) (maxVolume * percent);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public void onDestroy() {
        // ensure the runnable is killed
        handler.removeCallbacks(timerRunnable);
        try {
            if (mp != null)
                // release the media player
                mp.release();
        } catch (Exception e) {
            Log.e("ondestroy", "error trying to stop or release mediaplayer");
        }
        settings.alarm_temporary_disabled = false;
        alarm_triggered = false;
        settings.commitSettings();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                Log.e("onDestoy", "trying to close socket...");
            }
        }

        handler.removeCallbacks(watchdogRunnable);
        if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        this.wakeLock.release();
        super.onDestroy();

    }

    // Sensor Methods
    @Override
    public void onSensorChanged(SensorEvent event) {
        // we are calling only one sensor so we just need to store the value
        if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            settings.current_ambient_temp = event.values[0];
            settings.commitSettings();
            sensorManager.unregisterListener(this);
        } // end if
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    public float getAmbientTemp () {
        sensorManager.registerListener(this, tempSensor, SensorManager.SENSOR_DELAY_FASTEST); // register this listener
        // We only get one reading so we need to reregister
        return settings.current_ambient_temp;
    }
    private float getTemperature() {
        float temp_value = 0.0f;
        if (settings.use_battery_sensor) {
            temp_value = getBatteryTemp();
        } else {
            temp_value = getAmbientTemp();
        }

        return temp_value;
    }



}  // class
