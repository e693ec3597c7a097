package com.wo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.wo.voice.R;
import com.wo.voice.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts a main screen in Robolectric, its host, for a PC client to use; left out of the default
 * test run. -Dscreen names the activity, -Dseconds how long it runs (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	private static final String[] STATES = {"", "STOPPED", "STARTING", "STARTED", "CONNECTED"};

	private int state;

	/**
	 * The host's microphone gives silence at once; this one gives it in real time, as a device's
	 * does: one 20 ms frame per read.
	 */
	public static void paceMicrophone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / record.getSampleRate());
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	@Test
	public void run() throws Exception {
		Class<? extends Activity> screen = Class.forName(System.getProperty("screen",
				"com.wo.voice.VoiceActivity")).asSubclass(Activity.class);
		long seconds = Long.parseLong(System.getProperty("seconds", "60"));

		Context app = RuntimeEnvironment.getApplication();
		paceMicrophone();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				state = intent.getIntExtra(VoiceService.EXTRA_STATE, 0);
			}
		}, new IntentFilter(VoiceService.ACTION_UPDATE_STATE));

		// Robolectric does not create bound services: the screen's own service is built here and
		// handed to its bindService.
		Class<? extends Service> serviceClass = Class.forName(screen.getPackage().getName()
				+ ".VoiceService").asSubclass(Service.class);
		Service service = Robolectric.buildService(serviceClass).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));

		Activity activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.action_start);

		String shown = null;
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			TextView info = activity.findViewById(R.id.info_panel);
			if (info == null) {
				info = activity.findViewById(R.id.panel_info);
			}
			String status = info.getText() + " [" + STATES[state] + "]";
			if (!status.equals(shown)) {
				System.out.println("status: " + status);
				shown = status;
			}
			Thread.sleep(50);
		}
	}
}
