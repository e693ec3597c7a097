/*
 * Drives the older VoiceActivity and VoiceService under Robolectric with a USB server on a free
 * loopback port, a fake microphone playing a tone in real time, and plain sockets as clients. Each
 * test starts the server through the menu, then waits for the info panel's text while idling the
 * main looper. It checks what reaches the client: decoded Opus frames, mute, one client at a time,
 * and a stop from the notification or from service teardown. tearDown stops the transport after
 * every test.
 */
package com.wo.miclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wo.voice.R;
import com.wo.voice.Settings;
import com.wo.voice.lib.audio.OpusDecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The older main screen as a user works it, with plain sockets playing the PC client.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private VoiceService service;
	private VoiceActivity activity;
	private int port;

	@Before
	public void setUp() throws IOException {
		// Binding port 0 and closing the socket gives a port that was free a moment ago; the
		// service then listens on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Settings.getInstance(app).setControlPort(port);
		Settings.getInstance(app).setTransportMode(Settings.TRANSPORT_USB);
		// The microphone hears a 1 kHz tone, in real time.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			double phase;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// At 16000 Hz, for example, the phase grows by 2π/16 a sample, one cycle every 16
				// samples, with amplitude 8000.
				for (int i = 0; i < size; i++, phase += 2 * Math.PI * 1000 / record.getSampleRate())
					data[offset + i] = (short) (8000 * Math.sin(phase));
				try {
					// One read sleeps as long as its samples last: 320 samples at 16000 Hz sleep
					// 20 ms.
					Thread.sleep(size * 1000L / record.getSampleRate());
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		// The service is built here and its binder registered, so the activity's bindService gets
		// this instance and the tests can call stopTransport and onDestroy on it.
		service = Robolectric.buildService(VoiceService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, VoiceService.class), service.onBind(null));
		activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		service.stopTransport(service.transportType);
	}

	@Test
	public void launchShowsTitleHiddenVolumeAndStopped() {
		assertEquals("Phone Mic", activity.getTitle().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sb_volume).getVisibility());
		waitForText("Stopped");
	}

	@Test
	public void usbStreamsTheMicrophoneMutesAndServesTheNextClient() throws Exception {
		clickStart();
		waitForText("Started: USB");

		try (Socket client = new Socket("127.0.0.1", port)) {
			waitForText("Connected");
			OpusDecoder decoder = new OpusDecoder();
			decoder.open();
			DataInputStream in = new DataInputStream(client.getInputStream());
			short[] pcm = null;
			// Only the first frame's sequence must be 0; the last of the ten frames is the one
			// checked.
			for (int i = 0; i < 10; i++)
				pcm = readFrame(in, decoder, i == 0);
			// 20 ms of a 1 kHz tone crosses zero 40 times.
			int crossings = 0;
			for (int i = 1; i < pcm.length; i++)
				if ((pcm[i - 1] < 0) != (pcm[i] < 0))
					crossings++;
			assertTrue("crossings " + crossings, Math.abs(crossings - 40) <= 3);
			// Half of the tone's amplitude of 8000.
			assertTrue("peak " + peak(pcm), peak(pcm) > 4000);

			// One client at a time: a second one is closed at once.
			try (Socket second = new Socket("127.0.0.1", port)) {
				waitForClose(second);
			}

			// Ticking the box mutes through MuteListener, since the state is connected.
			activity.findViewById(R.id.cb_mute).performClick();
			boolean silent = false;
			// Up to 100 frames, two seconds, until one is near silence, as frames already in
			// flight still carry the tone.
			for (int i = 0; i < 100 && !silent; i++)
				silent = peak(readFrame(in, decoder, false)) < 100;
			assertTrue(silent);
			decoder.close();
		}
		// Closing the client makes a write fail, the stream ends and the server goes back to
		// started.
		waitForText("Started: USB");

		try (Socket client = new Socket("127.0.0.1", port)) {
			waitForText("Connected");
			// A null decoder only reads the frame, enough to show that the next client streams.
			readFrame(new DataInputStream(client.getInputStream()), null, false);
		}

		// The same menu item stops a started server.
		clickStart();
		waitForText("Stopped");
	}

	@Test
	public void wifiShowsTheAddressAndItsErrorWhenOff() {
		Settings.getInstance(app).setTransportMode(Settings.TRANSPORT_WIFI);
		try {
			clickStart();
			waitForText("Started: WiFi(0.0.0.0)");
			clickStart();
			waitForText("Stopped");

			((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
			clickStart();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(app.getString(R.string.error_text_wifi_off),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			waitForText("Stopped");
		} finally {
			Settings.getInstance(app).setTransportMode(Settings.TRANSPORT_USB);
		}
	}

	@Test
	public void theNotificationStopsTheServer() throws Exception {
		clickStart();
		try (Socket client = new Socket("127.0.0.1", port)) {
			waitForText("Connected");
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification's content intent stops the server.
			shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
			waitForText("Stopped");
			// The stream ends and the port is closed.
			waitForClose(client);
		}
		// Reaching the throw means the server socket still accepts.
		try (Socket refused = new Socket("127.0.0.1", port)) {
			throw new AssertionError("still listening");
		} catch (IOException expected) {
		}
	}

	@Test
	public void destroyingTheServiceStopsTheServerAndReleasesTheWakeLock() throws Exception {
		clickStart();
		try (Socket client = new Socket("127.0.0.1", port)) {
			waitForText("Connected");
			service.onDestroy();
			// The wake lock is released as the service stops.
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			waitForClose(client);
		}
		try (Socket refused = new Socket("127.0.0.1", port)) {
			throw new AssertionError("still listening");
		} catch (IOException expected) {
		}
	}

	private void clickStart() {
		shadowOf(activity).clickMenuItem(R.id.action_start);
	}

	/** Reads one protocol-2 frame: 4-byte sequence, 2-byte length, then the Opus payload. */
	private static short[] readFrame(DataInputStream in, OpusDecoder decoder, boolean first)
			throws IOException {
		// Big-endian 4-byte sequence, then an unsigned 2-byte length of 0 to 65535.
		int seq = in.readInt();
		if (first)
			assertEquals(0, seq);
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		return decoder == null ? null : decoder.decode(payload, 0, payload.length);
	}

	private static int peak(short[] pcm) {
		int peak = 0;
		for (short s : pcm)
			peak = Math.max(peak, Math.abs(s));
		return peak;
	}

	/** Waits, running the main looper, until the server closes the connection. */
	private static void waitForClose(Socket socket) throws IOException {
		// A 20 ms timeout keeps each read short, so waitFor can go on idling the looper between
		// reads.
		socket.setSoTimeout(20);
		byte[] buffer = new byte[4096];
		waitFor(() -> {
			try {
				// End of stream means the server closed the connection; an IOException such as a
				// reset counts as closed too.
				return socket.getInputStream().read(buffer) < 0;
			} catch (SocketTimeoutException e) {
				return false;
			} catch (IOException e) {
				return true;
			}
		});
	}

	private void waitForText(String text) {
		TextView info = activity.findViewById(R.id.panel_info);
		waitFor(() -> info.getText().toString().equals(text));
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The main looper runs what is queued for it, broadcasts included, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails once the ten seconds have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}
}
