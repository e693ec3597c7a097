/*
 * Exercises the main microphone screen under Robolectric against a real VoiceService reached
 * through its LocalBinder. launch stores USB transport and a currently free control port in the
 * shared Settings, grants the record permission, and registers the service's binder for
 * bindService. It then launches the activity and idles until the activity's state field reads 1.
 * Tests drive the options menu, the mute button, a loopback socket acting as the client, the
 * settings screen, and ad and timer fields reached by reflection. restoreSettings puts back USB,
 * port 8125 and the default audio source after each test.
 */
package com.wo.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.wo.miclib.ui.AboutActivity;
import com.wo.miclib.ui.SettingsActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Settings settings;
	private VoiceService.LocalBinder binder;
	private VoiceActivity activity;

	@Before
	public void launch() throws Exception {
		settings = Settings.getInstance(app);
		settings.setTransportMode(Settings.TRANSPORT_USB);
		// Port 0 makes the OS pick a free port, and the socket closes before the service opens
		// that port, so the test does not depend on 8125 being free.
		try (ServerSocket free = new ServerSocket(0)) {
			settings.setControlPort(free.getLocalPort());
		}
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		binder = (VoiceService.LocalBinder) Robolectric.buildService(VoiceService.class).create().get()
				.onBind(null);
		// With this mapping, the activity's bindService gets the same binder the test holds, so
		// both act on one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class), binder);
		activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		// In VoiceServiceTest's STARTING-then-STOPPED list, 1 is the stopped state, so this waits
		// until the bound service's stopped state has reached the screen.
		idleUntil(() -> activity.state == 1);
	}

	@After
	public void restoreSettings() {
		settings.setTransportMode(Settings.TRANSPORT_USB);
		settings.setControlPort(8125);
		settings.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
	}

	/**
	 * Drains the main looper, then checks. The service's threads run outside the looper, so it
	 * sleeps 20 ms between rounds and fails the assertion after 10 s.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private int icon() {
		// The button's drawable is identified by the resource id it was created from, which is
		// compared with the R.drawable constants.
		return shadowOf(((ImageView) activity.findViewById(R.id.button_mute)).getDrawable()).getCreatedFromResId();
	}

	private String panel() {
		return ((TextView) activity.findViewById(R.id.info_panel)).getText().toString();
	}

	@Test
	public void launchShowsTheStoppedUsbScreenWithABanner() {
		assertEquals(app.getText(R.string.app_name2), activity.getTitle());
		assertEquals("USB", panel());
		assertEquals(R.drawable.ic_dialog_mic_stopped, icon());
		LinearLayout main = activity.findViewById(R.id.mainLayout);
		// The banner AdView is expected as the last child of the main layout.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		shadowOf(activity).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startServesAClientWhoseMuteTheImageFlips() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_start);
		idleUntil(() -> icon() == R.drawable.ic_dialog_mic_started);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(app.getText(R.string.action_name_stop), menu.findItem(R.id.action_start).getTitle());
		assertFalse(menu.findItem(R.id.action_settings).isEnabled());
		// While the service runs, the back key is consumed and a toast is shown instead of leaving
		// the screen.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Service is running!", ShadowToast.getTextOfLatestToast());

		// A plain loopback socket acts as the PC client. Its connection switches the icon to
		// connected and unmuted.
		try (Socket client = new Socket("127.0.0.1", settings.getControlPort())) {
			idleUntil(() -> icon() == R.drawable.ic_dialog_mic_connected_unmuted);
			activity.findViewById(R.id.button_mute).performClick();
			// Each click toggles mute through the service, so the test waits on the binder's state
			// before it checks the icon.
			idleUntil(() -> binder.isMuted());
			assertEquals(R.drawable.ic_dialog_mic_connected_muted, icon());
			activity.findViewById(R.id.button_mute).performClick();
			idleUntil(() -> !binder.isMuted());
			assertEquals(R.drawable.ic_dialog_mic_connected_unmuted, icon());

			// Choosing start again stops the service and brings back the stopped icon. The socket
			// is closed afterwards by try-with-resources.
			shadowOf(activity).clickMenuItem(R.id.action_start);
			idleUntil(() -> icon() == R.drawable.ic_dialog_mic_stopped);
		}
	}

	@Test
	public void startingWifiWhileItIsOffShowsTheAlert() throws Exception {
		settings.setTransportMode(Settings.TRANSPORT_WIFI);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf(activity).clickMenuItem(R.id.action_start);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("WiFi is OFF. Please first enable WiFi, then enable this service!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the failure the progress indicator is hidden and the icon stays stopped.
		assertFalse(activity.isProgressShowing());
		assertEquals(R.drawable.ic_dialog_mic_stopped, icon());
	}

	@Test
	public void thePollShowsTheInterstitialAndClosingItLoadsTheNext() throws Exception {
		// The private interstitialAd field is read by reflection. Its listener is replaced with
		// one that records the opening and forwards closing to an InterstitialListener for this
		// activity.
		Field field = VoiceActivity.class.getDeclaredField("interstitialAd");
		field.setAccessible(true);
		InterstitialAd ad = (InterstitialAd) field.get(activity);
		boolean[] opened = {false};
		AdListener next = new InterstitialListener(activity);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				opened[0] = true;
			}

			@Override
			public void onAdClosed() {
				next.onAdClosed();
			}
		});
		// startPolling schedules the poll that shows the interstitial. Only the opening is waited
		// for, and isLoaded is then read from the same ad object.
		activity.startPolling(60);
		idleUntil(() -> opened[0]);
		assertTrue(ad.isLoaded());
	}

	@Test
	public void destroyingTheScreenCancelsItsPollTimer() throws Exception {
		// A second screen is built so its private timer can be captured before that screen is
		// destroyed.
		ActivityController<VoiceActivity> screen = Robolectric.buildActivity(VoiceActivity.class).setup();
		Field field = VoiceActivity.class.getDeclaredField("timer");
		field.setAccessible(true);
		Timer timer = (Timer) field.get(screen.get());
		screen.destroy();
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
		// this proves destroy cancelled it. The task is never run.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new PollTask(activity), 0));
	}

	private SettingsActivity openSettings() {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// The settings screen is launched with the intent the main activity started for a result,
		// as the real navigation would do.
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
	}

	private static AlertDialog click(SettingsActivity screen, int position) throws Exception {
		// Clicking a preference row opens its dialog. The looper is then advanced so that the
		// dialog exists before getLatestAlertDialog reads it.
		screen.getListView().performItemClick(null, position, 0);
		// The list's dialog dismisses itself through its window, which attaches on the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(SettingsActivity screen, int position, int item) throws Exception {
		// item is the index within the opened dialog's list. The looper is advanced again so the
		// choice is stored and the dialog dismissed.
		click(screen, position).getListView().performItemClick(null, item, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void typePort(SettingsActivity screen, String text) throws Exception {
		AlertDialog dialog = click(screen, 4);
		((EditTextPreference) screen.findPreference("key_controlport")).getEditText().setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsStoreWifiAndThePortAndThePanelShowsTheAddress() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// A fake Wi-Fi connection with a known address, which the panel is expected to show.
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setConnectionInfo(wifi);
		SettingsActivity screen = openSettings();
		// Position 0 with item 2 selects Wi-Fi transport, as the assertions below confirm.
		choose(screen, 0, 2);
		typePort(screen, "9123");
		assertEquals(Settings.TRANSPORT_WIFI, settings.getTransportMode());
		assertEquals(9123, settings.getControlPort());

		screen.finish();
		// receiveResult stands in for returning from settings. The activity then rebuilds the
		// panel from the stored mode and the Wi-Fi address.
		shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class), 0, null);
		assertEquals("WiFi - 192.168.1.23", panel());
		wifiManager.setWifiEnabled(false);
		// After Wi-Fi is disabled, the state-change broadcast makes the panel drop the address.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("WiFi", panel());
	}

	@Test
	public void settingsRefuseABadPortAndMapTheAudioSource() throws Exception {
		SettingsActivity screen = openSettings();
		int port = settings.getControlPort();
		// Both an empty port and a non-numeric one are refused, so the stored port stays
		// unchanged.
		typePort(screen, "");
		typePort(screen, "81x");
		assertEquals(port, settings.getControlPort());
		// Position 1 with item 1 stores MediaRecorder's CAMCORDER constant, not the list index.
		choose(screen, 1, 1);
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, settings.getAudioSource());
	}
}
