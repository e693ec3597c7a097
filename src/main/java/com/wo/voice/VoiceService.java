/*
 * Android service that listens for a client over Bluetooth, USB or WiFi and runs a
 * SignalingSession for the client that connects. Binder calls, the broadcast receiver, transport
 * callbacks and session callbacks all only post messages to mHandler, so starting, stopping,
 * connecting, aborting and muting run one at a time on the handler's thread. The state moves
 * STOPPED → STARTING → STARTED → CONNECTED and back, and every change is broadcast as
 * ACTION_UPDATE_STATE. The ongoing notification is shown only while CONNECTED. A partial wake lock
 * is held while a client is connected, and a WiFi lock while the WiFi transport is listening.
 */
package com.wo.voice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.wo.voice.transport.BluetoothTransport;
import com.wo.voice.transport.SignalChannel;
import com.wo.voice.transport.TransportListener;
import com.wo.voice.transport.UsbTransport;
import com.wo.voice.transport.WifiTransport;

import java.io.IOException;

public class VoiceService extends Service {
	// Debug parameters
	private static final String TAG = "MicController";
	private static final boolean D = false;

	// Messages
	private static final int MSG_INCOMING_CONNECTION = 1;
	/**
	 * Codes 1–3 come from the transport and session listeners, 10–12 from LocalBinder, and 20 from
	 * the WiFi receiver. mHandler dispatches all of them.
	 */
	private static final int MSG_CONNECTION_ABORTED = 2;
	private static final int MSG_TRANSPORT_FAILURE = 3;
	private static final int MSG_START = 10;
	private static final int MSG_STOP = 11;
	private static final int MSG_SET_MUTE = 12;

	private static final int MSG_WIFI_OFF = 20;

	// Extras
	public static final String EXTRA_TRANSPORT = "transport";
	public static final String EXTRA_CONTROL_PORT = "controlPort";
	public static final String EXTRA_AUDIO_SOURCE = "audioSource";
	public static final String EXTRA_STATE = "com.wo.voice.VoiceService.EXTRA_STATE";
	public static final String EXTRA_ERROR = "com.wo.voice.VoiceService.EXTRA_ERROR";

	// States. They are used between activity and service
	public static final int STATE_STOPPED = 1; // Server stopped, service stand
												// by
	public static final int STATE_STARTING = 2; // Server starting
	/**
	 * The numeric order of the states matters: startServer refuses when mState >= STATE_STARTING,
	 * and stopServer skips teardown when mState < STATE_STARTED.
	 */
	public static final int STATE_STARTED = 3; // Server started (accepting)
	public static final int STATE_CONNECTED = 4; // Client connected, media
													// stream transmitting

	// Possible errors
	public static final int ERROR_NONE = 0; // No error occured
	/**
	 * These codes are sent as EXTRA_ERROR in an ACTION_REPORT_ERROR broadcast.
	 */
	public static final int ERROR_BLUETOOTH_CANNOT_OPEN = 2; // Cannot open
																// bluetooth
																// socket
	public static final int ERROR_BLUETOOTH_OFF = 3; // Bluetooth is turned off
	public static final int ERROR_WIFI_CANNOT_OPEN = 4; // Cannot open wifi
														// socket
	public static final int ERROR_WIFI_OFF = 5; // WiFi is turned off
	public static final int ERROR_USB_CANNOT_OPEN = 6; // Cannot open USB
														// socket
	public static final int ERROR_NO_LISENSEE = 10; // The lisensee is missing
	public static final int ERROR_NO_RECORD_PERMISSION = 20; // Recording permission not granted


	/**
	 * ACTION_STOP_SERVER is registered with mReceiver and is also the broadcast that the
	 * notification's tap sends.
	 */
	public static final String ACTION_REPORT_ERROR = "com.wo.voice.VoiceService.ACTION_ERROR";
	public static final String ACTION_UPDATE_STATE = "com.wo.voice.VoiceService.ACTION_STATE";
	public static final String ACTION_STOP_SERVER = "com.wo.voice.VoiceService.STOP_SERVER";

	/**
	 * After onCreate, every change goes through updateState so that it is broadcast and the
	 * notification follows it.
	 */
	private int mState;
	private int mAudioSource;
	/**
	 * Saved at start so that stopServer tears down the transport that was actually opened.
	 */
	private int mTransport;

	/**
	 * Kept even when no session exists; each new session starts with it.
	 */
	private boolean mMuted;

	/**
	 * Non-null only between a successful WiFi startListening and stopWifiServer.
	 */
	private WifiManager.WifiLock mWifiLock;
	private WifiTransport mWifiTransport;
	private UsbTransport mUsbTransport;
	private BluetoothTransport mBtTransport;
	private SignalingSession mSession;	
	private Settings mSettings;

	private PowerManager.WakeLock mWakeLock;


	final int  NOTIFICATION_ID 	= 1;

    NotificationChannel mChannel;
    private static final String CHANNEL_ID = "my_channel_01";
    private static final CharSequence  CHANNEL_NAME = "WO Channel";
    private static final String CHANNEL_DESCRIPTION = "This is WO Mic channel";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder; they all post to the same mHandler.
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off. It is acquired when a client
		// connects. Not reference counted, so the release in stopServer and the one in onAborted
		// may both run for one connection.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WOMic");
		mWakeLock.setReferenceCounted(false);

		mState = STATE_STOPPED;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_SERVER);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Receives WiFi on/off changes and notification stop taps until onDestroy unregisters it.
		registerReceiver(mReceiver, filter);
		mSettings = Settings.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed. The intent is ignored; a
		// server starts only through LocalBinder.start.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops first so that listeners, the wake lock and the WiFi lock are released before the
		// receiver goes away.
		stopServer();
		unregisterReceiver(mReceiver);
		this.setNotificationEnabled(false);
		super.onDestroy();
	}

	/**
	 * 
	 * @param transport
	 */
	private void startServer(int transport, int controlPort, int audioSource) {
		int error;
		// A repeated start while STARTING, STARTED or CONNECTED is dropped without any broadcast.
		if (mState >= STATE_STARTING)
			return;
		// Checked before any state change, so a missing permission leaves the state STOPPED and
		// only the error is broadcast.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			reportError(ERROR_NO_RECORD_PERMISSION, 0);
			return;
		}
        mTransport = transport;
        mAudioSource = audioSource;
		error = ERROR_NONE;

		// STARTING is broadcast before the listener is opened. The opening of the listener below
		// decides whether the state becomes STARTED or returns to STOPPED.
		updateState(STATE_STARTING);
		switch (mTransport) {
		case Settings.TRANSPORT_BLUETOOTH:
			error = startBluetoothServer();
			break;
		case Settings.TRANSPORT_USB:
			error = startAdbServer(controlPort);
			break;
		case Settings.TRANSPORT_WIFI:
			error = startWifiServer(controlPort);
			break;
		default:
			break;
		}
		// On failure, observers see STOPPED first and then the error broadcast.
		if (error != ERROR_NONE) {
			updateState(STATE_STOPPED);
			reportError(error, 0);
		} else {
			updateState(STATE_STARTED);
		}


	}

	private void stopServer() {
		// While STOPPED or STARTING there is nothing to tear down; STOPPED is still broadcast, so
		// a stop always ends with that broadcast.
		if (mState < STATE_STARTED) {
			updateState(STATE_STOPPED);
			return;
		}
		
		// The session is ended before its transport's listener is closed. Ending it does not abort
		// it, so the wake lock of a connected client is released here.
		if (mSession != null) {
			mSession.stopSession();
			mSession = null;
		}
		mWakeLock.release();

		switch (mTransport) {
		case Settings.TRANSPORT_BLUETOOTH:
			stopBluetoothServer();
			break;
		case Settings.TRANSPORT_USB:
			stopAdbServer();
			break;
		case Settings.TRANSPORT_WIFI:
			stopWifiServer();
			break;
		default:
			break;
		}
		updateState(STATE_STOPPED);
	}

	/**
	 * 
	 * @param muted
	 */
	private void setMute(boolean muted){
		// Always stored, because onConnecting applies it to the next session. A running session
		// changes only when connected.
		mMuted = muted;
		if (mState == STATE_CONNECTED) {
			mSession.setMuted(muted);
		}
	}

	/**
	 * 
	 * @param transport
	 */
	private void onConnecting(SignalChannel transport) {
		// A connection that arrives while not STARTED is closed at once; this includes a second
		// client while one is CONNECTED, and a client arriving after stop.
		if (mState != STATE_STARTED) {
			try {
				transport.close();
			} catch (IOException e) {
			}
		} else {
			mSession = new SignalingSession(mSessionListener, transport, mAudioSource, mSettings);
			// Applied before startSession so that the session begins with the stored mute setting.
			mSession.setMuted(mMuted);
			mSession.startSession();
            updateState(STATE_CONNECTED);
			// Released in onAborted, or in stopServer.
			mWakeLock.acquire();
		}
	}

	/**
	 * Returns to STARTED so that the listener keeps accepting. mSession is left in place until the
	 * next onConnecting replaces it or stopServer ends it.
	 */
	private void onAborted() {
		if (mState == STATE_CONNECTED) {
			updateState(STATE_STARTED);
		}
		mWakeLock.release();
	}

	/**
	 * 
	 * @param error
	 */
	private void reportError(int error, int extra) {
		Intent it = new Intent(ACTION_REPORT_ERROR);
		it.putExtra(EXTRA_ERROR, error);
		sendBroadcast(it);
	}

	/**
	 * 
	 * @param state
	 */
	private void updateState(int state) {
		// Any state other than CONNECTED cancels the notification, so it disappears on abort, on
		// stop and on a failed start.
		mState = state;
		setNotificationEnabled(mState == STATE_CONNECTED);
		Intent it = new Intent(ACTION_UPDATE_STATE);
		it.putExtra(EXTRA_STATE, state);
		sendBroadcast(it);
	}

	/**
	 * start, stop and setMuted are asynchronous. getState and isMuted read the fields directly, so
	 * right after setMuted(true), isMuted can still return false until mHandler handles the
	 * message.
	 */
	public class LocalBinder extends Binder {
		public void start(int transport, int controlPort, int audioSource) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_START;
			msg.obj = new ConnectionParameters(transport, controlPort,
					audioSource);

			msg.sendToTarget();
		}

		public void stop() {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_STOP;
			msg.sendToTarget();

		}

		public int getState() {
			return mState;
		}

		public void setMuted(boolean muted) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SET_MUTE;
			// Encoded as 1 or 0; the handler treats only 1 as muted.
			msg.arg1 = muted ? 1 : 0;
			msg.sendToTarget();
		}

		public boolean isMuted() {
			return mMuted;
		}
	}

	/**
	 * Carries the three start arguments through msg.obj to startServer on the handler thread.
	 */
	private class ConnectionParameters {
		int transport;
		int controlPort;
		int audioSource;

		public ConnectionParameters(int transport, int controlPort,
									 int audioSource) {
			this.transport = transport;
			this.controlPort = controlPort;
			this.audioSource = audioSource;
		}
	}

	private int startBluetoothServer() {
		int error = ERROR_NONE;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// A null adapter (no Bluetooth hardware) is reported the same as Bluetooth being off.
		if (adapter == null || !adapter.isEnabled()) {
			error = ERROR_BLUETOOTH_OFF;
		} else {
			mBtTransport = new BluetoothTransport(mTransportListener, adapter);
			// Clearing the field on failure makes stopBluetoothServer a no-op.
			if (!mBtTransport.startListening()) {
				error = ERROR_BLUETOOTH_CANNOT_OPEN;
				mBtTransport = null;
			}
		}
		return error;
	}

	private void stopBluetoothServer() {
		if (mBtTransport != null) {
			mBtTransport.stopListening();
			mBtTransport = null;
		}
	}

	private int startAdbServer(int portControl) {
		int error = ERROR_NONE;
		mUsbTransport = new UsbTransport(mTransportListener, portControl);
		// On failure the field is cleared, as for Bluetooth, so stopAdbServer has nothing to stop.
		if (!mUsbTransport.startListening()) {
			error = ERROR_USB_CANNOT_OPEN;
			mUsbTransport = null;
		}

		return error;
	}

	private void stopAdbServer() {
		if (mUsbTransport != null) {
			mUsbTransport.stopListening();
			mUsbTransport = null;
		}
	}

	/**
	 * 
	 * @param portControl
	 *            control port to listen on
	 * @return error code
	 */
	private int startWifiServer(int portControl) {
		int error = ERROR_NONE;
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {
			error = ERROR_WIFI_OFF;
		} else {
			// Create wifi

			mWifiTransport = new WifiTransport(mTransportListener, portControl);
			// The WiFi lock is taken only once listening has succeeded, and stopWifiServer
			// releases it.
			if (mWifiTransport.startListening()) {
				mWifiLock = wifiManager.createWifiLock("WO Mic");
				mWifiLock.acquire();
			} else {
				error = ERROR_WIFI_CANNOT_OPEN;
				mWifiTransport = null;
			}
		}
		return error;
	}

	private void stopWifiServer() {
		if (mWifiTransport != null) {
			mWifiTransport.stopListening();
			mWifiTransport = null;
		}
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
	}

	/**
	 * 
	 * @param enabled
	 */
	@SuppressWarnings("deprecation")
	private void setNotificationEnabled(boolean enabled) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// cancelAll removes every notification this app has posted, not only NOTIFICATION_ID. A
		// SecurityException is logged rather than thrown.
		if (!enabled) {
			try {
				notificationManager.cancelAll();
			} catch (SecurityException e) {
				Log.e(TAG, "SecurityException: " + e.toString());
			}
		} else {
			Intent intent = new Intent(ACTION_STOP_SERVER);
			// Tapping the notification broadcasts ACTION_STOP_SERVER, which mReceiver turns into
			// MSG_STOP. FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 1.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder notificationBuilder = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Notification channels exist only on API 26+
				if (mChannel == null) {
					// Low importance, with lights and vibration off, keeps the ongoing
					// notification silent.
					int importance = NotificationManager.IMPORTANCE_LOW;
					NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
					channel.setDescription(CHANNEL_DESCRIPTION);
					channel.enableLights(false);
					channel.setLightColor(Color.RED);
					channel.enableVibration(false);
					channel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
					channel.setShowBadge(true);
					notificationManager.createNotificationChannel(channel);
				}
				notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
			} else {
				notificationBuilder = new Notification.Builder(this);
			}



			notificationBuilder.setContentTitle("WO Mic")
					.setContentText("Touch to stop.")
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_persistent)
					.setContentIntent(pendingIntent);
			// getNotification is the deprecated form of build, which is why this method suppresses
			// deprecation warnings.
			Notification notification = notificationBuilder.getNotification();
			// The fixed ID makes each call replace the previous notification rather than add
			// another.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private void checkWifiState() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// Fires on every WiFi state change in which WiFi is not enabled, including the disabling
		// phase, so several MSG_WIFI_OFF messages can arrive. Later ones find the state STOPPED
		// and do nothing.
		if (wifiManager != null && !wifiManager.isWifiEnabled()){
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_WIFI_OFF;
			msg.sendToTarget();
		}
	}


	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Reacts to WiFi state changes and to stop requests from the notification
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stop requests are posted rather than handled here, so that stopServer always runs
			// through mHandler.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
				checkWifiState();
			} else if (action.equals(ACTION_STOP_SERVER)) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_STOP;
                msg.sendToTarget();
            }
		}
	};

    /**
     * Created during construction of the service, so it uses the looper of the thread that builds
     * the service, the main thread. Every message below runs there one at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_INCOMING_CONNECTION:
                    onConnecting((SignalChannel) msg.obj);
                    break;
                case MSG_START:
                    ConnectionParameters params = (ConnectionParameters) msg.obj;
                    startServer(params.transport, params.controlPort, params.audioSource);
                    break;
                case MSG_STOP:
                    stopServer();
                    break;
                // A transport failure tears down the whole server, the same as an explicit stop.
                case MSG_TRANSPORT_FAILURE:
                    stopServer();
                    break;
                case MSG_CONNECTION_ABORTED:
                    onAborted();
                    break;
                case MSG_SET_MUTE:
                    setMute(msg.arg1 == 1);
                    break;
                case MSG_WIFI_OFF:
                    // Decides by the transport saved in Settings rather than mTransport, and acts
                    // only while the server is not STOPPED.
                    if (mSettings.getTransportMode() == Settings.TRANSPORT_WIFI && mState != STATE_STOPPED) {
                        stopServer();
                    }
                    break;
            }
        }
    };

    /**
     * Both callbacks only post messages, so onConnecting and stopServer run on the handler's
     * thread whatever thread the transport calls from.
     */
    TransportListener mTransportListener = new TransportListener() {

        @Override
        public void onConnecting(SignalChannel controlLayer) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_INCOMING_CONNECTION;
            msg.obj = controlLayer;
            msg.sendToTarget();
        }

        @Override
        public void onTransportFailure() {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_TRANSPORT_FAILURE;
            msg.sendToTarget();
        }
    };

    /**
     * A session abort is posted as MSG_CONNECTION_ABORTED and reaches the service's onAborted on
     * the handler thread.
     */
    SignalingSession.SessionListener mSessionListener = new SignalingSession.SessionListener() {

        @Override
        public void onAborted() {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_CONNECTION_ABORTED;
            msg.sendToTarget();
        }
    };
}
