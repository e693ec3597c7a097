/*
 * Main screen that controls a background voice-streaming service. onCreate loads settings, builds
 * the views and binds to the service, and the options menu starts or stops it. A broadcast
 * receiver registered in onResume and removed in onPause carries state changes and errors back in.
 * The last known service state, held in state, drives the status text, the Start/Stop menu title
 * and whether settings can be opened. Subclasses adjust behaviour through the protected hooks
 * onStateChanged, onLayoutReady, canFinish, onDestroyHook and isVolumeVisible.
 */
package com.wo.miclib;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wo.lib.BaseActivity;
import com.wo.miclib.ui.AboutActivity;
import com.wo.miclib.ui.SettingsActivity;
import com.wo.voice.Settings;
import com.wo.voice.Utils;

public class VoiceActivity extends BaseActivity
{
	/**
	 * Last service state seen by this screen, one of the VoiceService STATE_ values. It starts at
	 * 0, which matches no case in updateStatusText, so the text is left unchanged until a real
	 * state arrives.
	 */
	int state;
	/**
	 * Binder for the service; toggleService and the state sync in onResume do nothing while it is
	 * null.
	 */
	ServiceBinder service;
	Settings controller;

	private TextView infoText;
	private CheckBox muteBox;
	private SeekBar volumeBar;

	private final boolean volumeEnabledDefault = false;
	private final String TAG = "VoiceActivity";

    private BroadcastReceiver stateReceiver = new ActivityReceiver(this);
	
	void setMuteChecked(boolean checked) {
		muteBox.setChecked(checked);
	}

	/**
	 * The subclass hook runs before state is overwritten, so it can still read the previous value.
	 * On Honeycomb and later, invalidating the menu makes onPrepareOptionsMenu switch the
	 * Start/Stop title at once; earlier versions call that method each time the menu opens.
	 */
	@SuppressLint("NewApi")
	void updateState(int newState) {
		onStateChanged(newState);
		
		if (isProgressShowing())
			hideProgress();
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			invalidateOptionsMenu();
		state = newState;
		updateStatusText();
	}

	/**
	 * Maps a VoiceService ERROR_ code to a message. Any other code gets the generic error text
	 * with the number appended; for example, 7 yields that text followed by 7.
	 */
	final void showError(int error) {
		String errorText;
		switch (error) {
			case VoiceService.ERROR_BLUETOOTH_DISABLED:
				errorText = getString(StringIds.error_text_bluetooth_off);
				break;
			case VoiceService.ERROR_BLUETOOTH:
				errorText = getString(StringIds.error_text_bluetooth_cannot_open);
				break;
			case VoiceService.ERROR_WIFI_DISABLED:
				errorText = getString(StringIds.error_text_wifi_off);
				break;
			case VoiceService.ERROR_WIFI:
				errorText = getString(StringIds.error_text_wifi_cannot_open);
				break;
			case VoiceService.ERROR_USB:
				errorText = getString(StringIds.error_text_usb_cannot_open);
				break;
			case VoiceService.ERROR_NO_LICENSE:
				errorText = getString(StringIds.error_text_no_license);
				break;
			default:
				errorText = getString(StringIds.error_text_error) + error;
		}
		showAlert(errorText);
	}

	/**
	 * Needs controller to be set first, because the volume bar reads its starting position from
	 * settings. The bar spans 0 to 9 and stays invisible, still taking its layout space, unless
	 * isVolumeVisible returns true.
	 */
	private void initViews() {

		setContentView(LayoutIds.main);

		
		muteBox = (CheckBox) findViewById(ViewIds.cb_mute);
		muteBox.setOnCheckedChangeListener(new MuteListener(this));
		
		infoText = (TextView) findViewById(ViewIds.panel_info);

		

		volumeBar = (SeekBar) findViewById(ViewIds.sb_volume);
		volumeBar.setMax(9);
		volumeBar.setProgress(controller.getVolume());
		volumeBar.setOnSeekBarChangeListener(new VolumeListener(this));
		if (!isVolumeVisible())
			volumeBar.setVisibility(View.INVISIBLE);

        // Subclasses receive the root layout only after every view above has been wired.
        onLayoutReady((LinearLayout)findViewById(ViewIds.mainLayout));
    }

	private void openSettings() {
		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		// Request code 0 lets onActivityResult refresh the status text when the settings screen
		// closes.
		startActivityForResult(i, 0);
	}
	
	private void openAbout() {
		Intent i = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(i);
	}

	/**
	 * Only the connected, started, stopped and starting states change the text; any other value
	 * leaves it as it is. In the started state the text is the started label, a space and the
	 * transport name. For Wi-Fi, when Wi-Fi is on, it also adds the connection's IP address in
	 * parentheses, formatted by Utils.ip2s.
	 */
	final void updateStatusText() {
		switch (state) {
			case VoiceService.STATE_SERVER_CONNECTED:
				infoText.setText(StringIds.state_name_connected);
				break;
			case VoiceService.STATE_SERVER_STARTED:
				StringBuilder text = new StringBuilder();
				text.append(getResources().getString(
						StringIds.state_name_started));
				text.append(' ');
				switch (controller.getTransportMode()) {
					case VoiceService.TYPE_BLUETOOTH:
						text.append(getResources().getString(
								StringIds.transport_name_bluetooth));
						break;
					case VoiceService.TYPE_WIFI:
						text.append(getResources().getString(
								StringIds.transport_name_wifi));
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null && wifiManager.isWifiEnabled()) {
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							text.append('(');
							text.append(Utils.ip2s(wifiInfo
									.getIpAddress()));
							text.append(')');
						}
						break;
					case VoiceService.TYPE_USB:
						text.append(getResources().getString(
								StringIds.transport_name_usb));
						break;
					default:
						break;
				}
				infoText.setText(text.toString());
				break;
			case VoiceService.STATE_SERVER_STOPPED:
				infoText.setText(StringIds.state_name_stopped);
				break;
			case VoiceService.STATE_SERVER_STARTING:
				infoText.setText(StringIds.state_name_starting);
				break;
		}
	}

    /**
     * The default hooks do nothing. Because canFinish returns false, Back never closes this screen
     * unless a subclass allows it.
     */
    protected void onStateChanged(int newState) {};
    protected void onLayoutReady(LinearLayout mainLayout) {};
    protected boolean canFinish(int state)
    {
        return false;
    }
	/**
	 * Starts the service when the last known state is stopped and stops it otherwise, so any other
	 * state, including starting, takes the stop path. startService is called before start so the
	 * service keeps running after this screen unbinds. On stop, service.stop runs before
	 * stopService.
	 */
	protected void  toggleService() {
		if (service==null) 
			return;
		if (state==VoiceService.STATE_SERVER_STOPPED) {
			Intent sintent = new Intent(this, VoiceService.class);
			startService(sintent);
			service.start(controller.getTransportMode(),
                          controller.getControlPort(),
                          controller.getSampleRate()
                          );
			
        } else {
			service.stop();
			Intent sintent = new Intent(this, VoiceService.class);
			stopService(sintent);
        }
    }
	private ServiceConnection serviceConnection = new ServiceConnector(this);

	private boolean bound;

	
	/**
	 * bound is set without checking the result of bindService. unbindVoiceService relies on this
	 * flag, so unbindService is called only after a bind, and only once.
	 */
	void	bindVoiceService()
	{
        Intent intent = new Intent(this, VoiceService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }
	void  unbindVoiceService()
	{
		if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
	}
    protected void onDestroyHook() {}
	protected boolean isVolumeVisible()
	{
		return volumeEnabledDefault;
	}

	/**
	 * Only request 0, the settings screen, is handled. The transport may have changed there, so
	 * the status text is rebuilt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 0:
			updateStatusText();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings must be loaded before initViews runs, and the volume-enabled flag is written to
		// Settings from isVolumeVisible.
		controller = Settings.getInstance(this);
		controller.setVolumeEnabled(isVolumeVisible());

		initViews();
		updateStatusText();
		setTitle(getText(StringIds.app_name));
		// Binding is asynchronous and is released in onDestroy, so service may still be null when
		// the screen first shows.
		bindVoiceService();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        onDestroyHook();
		unbindVoiceService();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back is always consumed. The screen finishes only if canFinish allows the current state;
		// otherwise a toast is shown.
		case KeyEvent.KEYCODE_BACK:
			if (canFinish(state))
				finish();
			else Toast.makeText(this, "Service is running!", Toast.LENGTH_SHORT).show();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == ViewIds.action_start) {
			toggleService();
		} else if (id == ViewIds.action_settings) {
			openSettings();
		} else if (id == ViewIds.action_about) {
			openAbout();
		} else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onPause() {
		// Pairs with registerReceiver in onResume, so broadcasts are received only while the
		// screen is in the foreground.
		unregisterReceiver(stateReceiver);
		super.onPause();
	}

	/**
	 * In the stopped state the menu shows Start and enables settings. Every other state shows Stop
	 * and disables settings, so settings can't be changed while the service is active.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem startItem = menu.findItem(ViewIds.action_start);
		MenuItem settingsItem = menu.findItem(ViewIds.action_settings);
		if (state==VoiceService.STATE_SERVER_STOPPED)
        {
			startItem.setTitle(StringIds.action_name_start);
			settingsItem.setEnabled(true);
        }
        else
        {
			startItem.setTitle(StringIds.action_name_stop);
			settingsItem.setEnabled(false);
        }
		return true;
	}

	@Override
	protected void onResume() {
		// Listens for Wi-Fi network and state changes plus the service's own state and error
		// broadcasts. It then reads the current state directly from the bound service, to catch
		// changes made while the screen was paused. The mute box is synced only while a client is
		// connected.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(VoiceService.ACTION_STATE);
		filter.addAction(VoiceService.ACTION_ERROR);
		registerReceiver(stateReceiver, filter);
		updateStatusText();
		if (service!=null) {
			updateState(service.getState());
			boolean muted = service.isMuted();
			if (state == VoiceService.STATE_SERVER_CONNECTED)
				setMuteChecked(muted);
		}
		super.onResume();
	}
}
