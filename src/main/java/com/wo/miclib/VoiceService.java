/*
 * Background service that opens one transport (Wi-Fi, Bluetooth or USB), waits for a client and
 * streams audio to it, announcing every state change and failure as a broadcast. State moves from
 * stopped (1) to starting (2) to started (3) to connected (4). start opens the transport and
 * startStreaming moves to connected. onStreamingStopped returns to started, and stopTransport
 * tears everything down back to stopped. A partial wake lock is held only while connected, and a
 * Wi-Fi lock while the Wi-Fi transport is open.
 */
package com.wo.miclib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

import com.wo.miclib.transport.BluetoothTransport;
import com.wo.miclib.transport.Endpoint;
import com.wo.miclib.transport.UsbTransport;
import com.wo.miclib.transport.WifiTransport;
import com.wo.voice.Settings;

public class VoiceService extends Service {
    static final String ACTION_STATE = "com.wo.voice.VoiceService.ACTION_STATE";
    static final String ACTION_ERROR = "com.wo.voice.VoiceService.ACTION_ERROR";
    static final String EXTRA_STATE = "com.wo.voice.VoiceService.EXTRA_STATE";
    static final String EXTRA_ERROR = "com.wo.voice.VoiceService.EXTRA_ERROR";
    static final String ACTION_STOP = "com.wo.voice.VoiceService.STOP_SERVER";

    static final int TYPE_BLUETOOTH = 0;
    static final int TYPE_USB = 1;
    static final int TYPE_WIFI = 2;

    /**
     * These values are ordered, and start and stopTransport compare them with <, so their numeric
     * order matters.
     */
    static final int STATE_SERVER_STOPPED = 1;
    static final int STATE_SERVER_STARTING = 2;
    static final int STATE_SERVER_STARTED = 3;
    static final int STATE_SERVER_CONNECTED = 4;

    /**
     * Error codes sent as EXTRA_ERROR in ACTION_ERROR broadcasts; ALL_GOOD means a start
     * succeeded.
     */
    static final int ALL_GOOD = 0;
    static final int ERROR_BLUETOOTH = 2;
    static final int ERROR_BLUETOOTH_DISABLED = 3;
    static final int ERROR_WIFI = 4;
    static final int ERROR_WIFI_DISABLED = 5;
    static final int ERROR_USB = 6;
    static final int ERROR_NO_LICENSE = 10;

    private static final int UNKNOWN_STATE = 0;

	/**
	 * Holds 0 until onCreate sets it to stopped.
	 */
	int state;
	int transportType;
	private UsbTransport usbTransport;
	private BluetoothTransport bluetoothTransport;
	private WifiTransport wifiTransport;
    private int sampleRate;
	
	boolean started;
	
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	/**
	 * Returns ERROR_WIFI_DISABLED without taking a lock when Wi-Fi is off. Otherwise the Wi-Fi
	 * lock is acquired before the transport starts and released again if the start fails, so a
	 * failed start leaves no lock held; on success, stopWifi releases it.
	 */
	private int startWifi(int port) {
		int result = ALL_GOOD;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			result = ERROR_WIFI_DISABLED;
		} else {
			wifiLock = wifiManager.createWifiLock("WO Mic");
			wifiLock.acquire();
			wifiTransport = new WifiTransport(handler, port);
			if (!wifiTransport.start()) {
				try {
					wifiLock.release();
				} catch (RuntimeException e) {
					Log.e("MicController", "RuntimeException: " + e.toString());
				}
				result = ERROR_WIFI;
            }
        }
		
		return result;
    }

	private void stopWifi() {
		if (wifiTransport != null) {
			wifiTransport.stop();
			wifiTransport = null;
		}
        wifiLock.release();
    }

	/**
	 * A missing adapter and a switched-off adapter both report ERROR_BLUETOOTH_DISABLED; only a
	 * failed transport start reports ERROR_BLUETOOTH.
	 */
	private int startBluetooth() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		int result = ALL_GOOD;
		if (btAdapter == null || !btAdapter.isEnabled())
			result = ERROR_BLUETOOTH_DISABLED;
		else {
			bluetoothTransport = new BluetoothTransport(handler, btAdapter);
			if (!bluetoothTransport.start())
				result = ERROR_BLUETOOTH;
		}
		return result;
	}

	private void stopBluetooth() {
		if (bluetoothTransport != null) {
			bluetoothTransport.stop();
			bluetoothTransport = null;
		}
	}
	
	private int startUsb(int port) {
		int result = ALL_GOOD;

		usbTransport = new UsbTransport(handler, port);
		if (!usbTransport.start())
			result = ERROR_USB;

		return result;
    }
	
	private void stopUsb() {
		if (usbTransport != null) {
			usbTransport.stop();
			usbTransport = null;
		}
	}

	final int maxConcurrent = 1;

	AudioStreamer streamer;

    /**
     * An IOException from creating or starting the streamer is caught and ignored. The state still
     * becomes connected and the wake lock is still taken.
     */
    void startStreaming(Endpoint transport) {
        try {
			streamer = new AudioStreamer(handler, transport, sampleRate, Settings.getInstance(this));
            streamer.start();
        } catch (IOException io) {
        }
        setState(STATE_SERVER_CONNECTED);
        // Released in onStreamingStopped, or in stopTransport.
        wakeLock.acquire();
    }

	/**
	 * When connected, this posts an ongoing notification with id 1 whose tap broadcasts
	 * ACTION_STOP, which stopReceiver listens for. FLAG_UPDATE_CURRENT keeps a single pending
	 * intent with request code 1 up to date. Otherwise all of this app's notifications are
	 * cancelled, and a SecurityException there is only logged.
	 */
	private void updateNotification(boolean connected) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (connected) {
			PendingIntent pIntent = PendingIntent.getBroadcast(this,
              1,
                   new Intent(ACTION_STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT);
			Notification n = new Notification.Builder(this)
			                                 .setContentTitle("WO Mic")
                                             .setContentText("Touch to stop.")
                                             .setOngoing(true)
                                             .setSmallIcon(DrawableIds.ic_persistent)
                                             .setContentIntent(pIntent).getNotification();
			nm.notify(1, n);
		} else 
		    try { 
		        nm.cancelAll();
		    }
		    catch (SecurityException ex)
	        {
	        	Log.e("MicController", "SecurityException: " + ex.toString());
	        }
	}
	/**
	 * Every state change reaches listeners as an ACTION_STATE broadcast carrying the new value in
	 * EXTRA_STATE.
	 */
	private void setState(int newState) {
		state = newState;
		 
		// The notification is shown only while connected and cleared for every other state.
		updateNotification(state == STATE_SERVER_CONNECTED); 

        {
		    Intent intent = new Intent(ACTION_STATE);
		    intent.putExtra(EXTRA_STATE, newState);
		    sendBroadcast(intent);
        }
	}

	private void broadcastError(int errorType, int errorNum) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR, errorType);
        sendBroadcast(intent);
    }

    /**
     * Accepted only from stopped or the initial 0; a call while starting, started or connected is
     * ignored. The starting state is broadcast before the transport opens. For example, choosing
     * Wi-Fi while it is off gives error 5, so the service broadcasts stopped and then an error of
     * 5. An unrecognized transport type counts as success and ends in started.
     */
    final void start(int transportType, int port, int sampleRate) {
        if (state < STATE_SERVER_STARTING) {
            this.transportType = transportType;
            this.sampleRate = sampleRate;
        	int error;
	        setState(STATE_SERVER_STARTING);
        	switch (this.transportType) {
				case TYPE_WIFI:
					error = startWifi(port);
					break;
				case TYPE_BLUETOOTH:
					error = startBluetooth();
					break;
				case TYPE_USB:
					error = startUsb(port);
					break;
                default:
                    error = ALL_GOOD;
            }
            if (error != ALL_GOOD) {
                setState(STATE_SERVER_STOPPED);
                broadcastError(error, UNKNOWN_STATE);
            } else {
                setState(STATE_SERVER_STARTED);
            }
        }
    }

	/**
	 * Does nothing while stopped or starting. The transport closes first, then the streamer, and
	 * stopped is broadcast last.
	 */
	void stopTransport(int type) {
		if (state < STATE_SERVER_STARTED)
			return;
		switch (type) {
		case TYPE_WIFI:
			stopWifi();
			break;
		case TYPE_BLUETOOTH:
			stopBluetooth();
			break;
		case TYPE_USB:
			stopUsb();
			break;
		}
			
		if (streamer!=null)
		{
			streamer.stop();
			streamer = null;
		}
		// A stopped streamer reports no end, so a connected client's wake lock is released here.
		if (state == STATE_SERVER_CONNECTED)
			wakeLock.release();
		
		setState(STATE_SERVER_STOPPED);
	}


	/**
	 * Returns to started with the transport still open, and releases the wake lock taken in
	 * startStreaming.
	 */
	final void onStreamingStopped() {
		setState(STATE_SERVER_STARTED);
        wakeLock.release();
    }

	private BroadcastReceiver stopReceiver = new StopReceiver(this);

    private Handler handler = new ServiceHandler(this);

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
	public IBinder onBind(Intent arg0) {
		return new ServiceBinder(this);
	}

	/**
	 * The wake lock is created here but acquired only in startStreaming. stopReceiver stays
	 * registered until onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WOMic");
		state = STATE_SERVER_STOPPED;
		IntentFilter flt = new IntentFilter();
		flt.addAction(ACTION_STOP);
		registerReceiver(stopReceiver, flt);
	}

	/**
	 * stopTransport has no effect unless the state is started or connected; the notification is
	 * cleared in every case.
	 */
	@Override
	public void onDestroy() {
		stopTransport(transportType);
		unregisterReceiver(stopReceiver);
		updateNotification(false);
		super.onDestroy();
	}

    /**
     * START_STICKY asks the system to recreate the service if its process is killed, and the
     * recreated service begins stopped, as onCreate sets.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
