/*
 * Activity that controls VoiceService: it binds on create, starts and stops the service from the
 * options menu, and shows the service's state through the mute button, the menu titles and an info
 * panel. State arrives in two ways: read from the binder in onResume, and delivered by broadcasts
 * to stateReceiver while the activity is resumed. Each path goes through applyState, which updates
 * the views and records the state. When adsEnabled is set, it also shows a banner and an
 * interstitial ad, and a Timer runs PollTask every 60 seconds.
 */
package com.wo.voice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.wo.lib.BaseActivity;
import com.wo.miclib.ui.AboutActivity;
import com.wo.miclib.ui.SettingsActivity;

import java.util.Timer;

public class VoiceActivity extends BaseActivity {
	/* Debugging and ad configuration */
	private final boolean loggingEnabled = false;
	private final String TAG = "VoiceActivity";
	/**
	 * setupLayout also uses this as the banner's unit id, so both ads share one id.
	 */
	private final String interstitialAdUnitId = "YOUR_AD_UNIT_ID";
	private final boolean adsEnabled = true;

	/* Interface objects */
	private ImageView muteButton;
	private AdView bannerAd;
	private InterstitialAd interstitialAd;
	/**
	 * True only between onResume and onPause; showInterstitial reads it to allow showing while
	 * stopped only when the activity is in front.
	 */
	private boolean resumed;

	/* Application status */
	boolean muted;
	/**
	 * Holds a VoiceService state constant; onKeyDown compares it by order, not by equality.
	 */
	int state;
	/**
	 * Set as soon as bindService is called, whatever its outcome; unbindFromService checks it so
	 * unbinding happens at most once.
	 */
	private boolean bound;
	/**
	 * Assigned outside this class once binding completes; onResume checks it for null because
	 * binding is asynchronous.
	 */
	VoiceService.LocalBinder serviceController;
	private Timer timer;

	/* Saved connection settings */
	private Settings connectionSettings;

	/**
	 * Both helpers receive this activity, so they can reach its package-private fields and methods
	 * such as applyState and showError.
	 */
	private BroadcastReceiver stateReceiver = new WifiStateReceiver(this);
	private ServiceConnection serviceConnection = new VoiceServiceConnection(
			this);

	void setMuteIcon(boolean isMuted) {
		muteButton.setImageResource(isMuted ? R.drawable.ic_dialog_mic_connected_muted
				: R.drawable.ic_dialog_mic_connected_unmuted);
	}

	/**
	 * NewApi is suppressed because the one newer call below is guarded by an SDK check.
	 */
	@SuppressLint("NewApi")
	void applyState(int newState) {
		// Any pending progress dialog is cleared first; the STARTING case shows a fresh one, so
		// the spinner stays up only in that state.
		if (isProgressShowing())
			hideProgress();

		// Forces onPrepareOptionsMenu to run again, so the Start/Stop title follows the new state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			invalidateOptionsMenu();

		// Other values change no view and are only stored.
		switch (newState) {
		case VoiceService.STATE_STARTED:
			muteButton.setImageResource(R.drawable.ic_dialog_mic_started);
			break;

		case VoiceService.STATE_STOPPED:
			muteButton.setImageResource(R.drawable.ic_dialog_mic_stopped);
			break;

		case VoiceService.STATE_STARTING:
			showProgress("Starting server");
			break;

		case VoiceService.STATE_CONNECTED:
			muteButton.setImageResource(R.drawable.ic_dialog_mic_connected_unmuted);
			break;

		default:
			break;
		}

		// Recorded after the views are updated, and for every value, including those the switch
		// ignores.
		state = newState;
	}

	/**
	 * Turns a VoiceService error code into alert text; any code not listed shows "Unknown error".
	 */
	final void showError(int errorId) {
		String errorMessage = null;

		switch (errorId) {
		case VoiceService.ERROR_USB_CANNOT_OPEN:
			errorMessage = "Failed to open USB!";
			break;

		case VoiceService.ERROR_WIFI_CANNOT_OPEN:
			errorMessage = "Fail to open WiFi channel. Internal Error!";
			break;

		case VoiceService.ERROR_BLUETOOTH_CANNOT_OPEN:
			errorMessage = "Fail to open Bluetooth handle. Internal Error!";
			break;

		case VoiceService.ERROR_WIFI_OFF:
			errorMessage = "WiFi is OFF. Please first enable WiFi, then enable this service!";
			break;

		case VoiceService.ERROR_BLUETOOTH_OFF:
			errorMessage = "Bluetooth is OFF. Please first turn on Bluetooth, then enable this service!";
			break;

		default:
			errorMessage = "Unknown error";
			break;
		}

		showAlert(errorMessage);
	}

	private void setupLayout() {
		setContentView(R.layout.main);

		muteButton = (ImageView) findViewById(R.id.button_mute);
		muteButton.setOnClickListener(new MuteClickListener(this));

		/* Create the banner and interstitial ads */
		if (adsEnabled) {
			bannerAd = new AdView(this);
			bannerAd.setAdSize(AdSize.BANNER);
			bannerAd.setAdUnitId(interstitialAdUnitId);

			LinearLayout view = (LinearLayout) findViewById(R.id.mainLayout);
			AdRequest.Builder adRequest = new AdRequest.Builder();
			bannerAd.loadAd(adRequest.build());
			view.addView(bannerAd);

			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interstitialAdUnitId);
			interstitialAd.setAdListener(new InterstitialListener(this));

			// Loaded right away so the ad can already be ready when showInterstitial checks
			// isLoaded.
			loadInterstitial();
		}

		// Must run after timer was nulled in onCreate; the first poll fires at once, then every
		// minute.
		startPolling(60);
	}

	final void updateInfoPanel() {
		String infoText;
		TextView infoPanel = (TextView) findViewById(R.id.info_panel);
		String[] connectionTypes = new String[] { "Bluetooth", "USB", "WiFi" };
		// The transport mode indexes this array directly: 0 is Bluetooth, 1 USB, 2 WiFi. Any value
		// outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		infoText = connectionTypes[connectionSettings.getTransportMode()];

		if (connectionSettings.getTransportMode() == Settings.TRANSPORT_WIFI) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Only when WiFi is on; for example "WiFi - " followed by the address that
				// Utils.ip2s formats from the int.
				infoText += " - " + Utils.ip2s(wifiInfo.getIpAddress());
			}
		}

		infoPanel.setText(infoText);
	}

	final void loadInterstitial() {
		if (!adsEnabled)
			return;

		AdRequest.Builder adRequest = new AdRequest.Builder();
		interstitialAd.loadAd(adRequest.build());
	}

	final void showInterstitial() {
		if (!adsEnabled)
			return;

		Log.d(TAG, "Try to display interstial. Loaded: " + interstitialAd.isLoaded());
		// Shows only when the ad is loaded and the service is not stopped or the activity is
		// resumed. For example, stopped and paused means no ad.
		if ((state != VoiceService.STATE_STOPPED || resumed)
				&& interstitialAd.isLoaded())
			interstitialAd.show();
	}

	/**
	 * Cancels any earlier timer so only one PollTask schedule runs; the period is in ms, so 60
	 * gives 60000.
	 */
	void startPolling(int seconds) {
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new PollTask(this), 0, seconds * 1000);
	}

	void toggleService() {
		if (state == VoiceService.STATE_STOPPED) {
			// The service is started explicitly so it outlives the binding, then told through the
			// binder which transport, port and audio source to use.
			startService(new Intent(this, VoiceService.class));
			serviceController.start(connectionSettings.getTransportMode(),
					connectionSettings.getControlPort(),
					connectionSettings.getAudioSource());
		} else {
			// Stopped through the binder first, then stopService ends the started state.
			serviceController.stop();
			stopService(new Intent(this, VoiceService.class));
		}
	}

	void openSettings() {
		final Intent intent = new Intent(getApplicationContext(),
				SettingsActivity.class);
		startActivityForResult(intent, 0);
	}

	void openAbout() {
		final Intent intent = new Intent(getApplicationContext(),
				AboutActivity.class);
		startActivity(intent);
	}

	void bindToService() {
		final Intent intent = new Intent(this, VoiceService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		bound = true;
	}

	void unbindFromService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches openSettings. The result code is ignored, so the panel refreshes
		// even when settings were cancelled.
		if (requestCode == 0)
			updateInfoPanel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		connectionSettings = Settings.getInstance(this);
		// Cleared so that startPolling in setupLayout has no timer to cancel.
		timer = null;
		muted = false;

		setupLayout();
		updateInfoPanel();
		setTitle(getText(R.string.app_name2));

		// Bound last, after the views exist that service callbacks will update.
		bindToService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (adsEnabled)
			bannerAd.destroy();
		// setupLayout always creates the timer, so it is not null here.
		timer.cancel();
		unbindFromService();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the service is started or connected, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && state >= VoiceService.STATE_STARTED) {
			Toast.makeText(this, "Service is running!", Toast.LENGTH_SHORT)
					.show();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_start:
			toggleService();
			return true;

		case R.id.action_settings:
			openSettings();
			return true;

		case R.id.action_about:
			openAbout();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; broadcasts that arrive while paused are not
		// received.
		unregisterReceiver(stateReceiver);

		resumed = false;

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem actionStart = menu.findItem(R.id.action_start);
		final MenuItem actionSettings = menu.findItem(R.id.action_settings);

		// Settings can only be opened while the service is stopped, so the connection parameters
		// cannot change under a running service.
		if (state == VoiceService.STATE_STOPPED) {
			actionStart.setTitle(R.string.action_name_start);
			actionSettings.setEnabled(true);
		} else {
			actionStart.setTitle(R.string.action_name_stop);
			actionSettings.setEnabled(false);
		}

		return true;
	}

	@Override
	protected void onResume() {
		/*
		 * Receive Wifi state changes from WifiManager and state and error
		 * notifications from VoiceService
		 */
		final IntentFilter wifiChanges = new IntentFilter();
		wifiChanges.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiChanges.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiChanges.addAction(VoiceService.ACTION_UPDATE_STATE);
		wifiChanges.addAction(VoiceService.ACTION_REPORT_ERROR);
		registerReceiver(stateReceiver, wifiChanges);

		resumed = true;

		updateInfoPanel();

		// Resyncs with the service because state and mute broadcasts sent while paused were
		// missed.
		if (serviceController != null) {
			state = serviceController.getState();
			applyState(state);
			muted = serviceController.isMuted();
			// applyState always sets the unmuted icon for CONNECTED; this corrects it when the
			// service reports muted.
			if (state == VoiceService.STATE_CONNECTED)
				setMuteIcon(muted);
		}

		super.onResume();
	}

}
