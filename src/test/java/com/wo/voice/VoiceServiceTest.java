/*
 * Runs VoiceService in Robolectric and plays the PC client over loopback TCP, UDP, or
 * Robolectric's shadow Bluetooth socket. setUp sorts the service's broadcasts into the states and
 * errors lists, grants recording, gives the control and media ports free values, and keeps the
 * service's LocalBinder. Tests call start, which waits for two state broadcasts, then connect and
 * exchange messages built by write and checked by receive. Each message is one id byte, a
 * four-byte big-endian length, and then the body. waitFor drains the main looper between checks,
 * because broadcasts and service results are delivered there.
 */
package com.wo.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.wo.StartScreen;
import com.wo.voice.lib.audio.OpusDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives VoiceService through its LocalBinder as VoiceActivity does; plain sockets on 127.0.0.1
 * play the PC client.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Tests compare these lists whole, so every broadcast since setUp counts, in arrival order.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	private final List<Integer> errors = new CopyOnWriteArrayList<>();
	private Application app;
	private Settings settings;
	private VoiceService service;
	private VoiceService.LocalBinder binder;

	/**
	 * Lets the wait lambdas throw checked exceptions, such as a UDP receive or a socket read.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartScreen.paceMicrophone();
		IntentFilter filter = new IntentFilter(VoiceService.ACTION_UPDATE_STATE);
		filter.addAction(VoiceService.ACTION_REPORT_ERROR);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts carrying EXTRA_STATE count as state updates. Any other is recorded as
				// an error, with 0 if it carries no error code.
				if (intent.hasExtra(VoiceService.EXTRA_STATE)) {
					states.add(intent.getIntExtra(VoiceService.EXTRA_STATE, 0));
				} else {
					errors.add(intent.getIntExtra(VoiceService.EXTRA_ERROR, 0));
				}
			}
		}, filter);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		settings = Settings.getInstance(app);
		settings.setControlPort(freePort());
		settings.setMediaPort(freePort());
		settings.setVolume(Settings.VOLUME_DEFAULT_LEVEL);
		service = Robolectric.buildService(VoiceService.class).create().get();
		// Binding with an intent returns the LocalBinder, the same handle VoiceActivity uses.
		binder = (VoiceService.LocalBinder) service.onBind(new Intent(app, VoiceService.class));
	}

	@Test
	public void usbLegacyClientGetsFramesUntilTheNotificationStops() throws Exception {
		start(Settings.TRANSPORT_USB);
		// A USB start broadcasts STARTING and then STARTED.
		assertEquals(List.of(VoiceService.STATE_STARTING, VoiceService.STATE_STARTED), states);
		Socket pc = connect();
		DataInputStream in = new DataInputStream(pc.getInputStream());
		// Message id 1 with body 2, 9 is answered under the same id, and the expected reply is
		// given byte for byte.
		send(pc, 1, 2, 9);
		assertArrayEquals(new byte[] {2, 9, 2, 1}, receive(in, 1));
		send(pc, 2);
		assertArrayEquals(new byte[] {1}, receive(in, 2));
		// After reply 2, the stream carries audio frames: a four-byte int (0 here), an unsigned
		// short length, and an Opus payload that decodes to 320 values.
		assertEquals(0, in.readInt());
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		OpusDecoder decoder = new OpusDecoder();
		decoder.open();
		assertEquals(320, decoder.decode(payload, 0, payload.length).length);
		decoder.close();
		send(pc, 3);
		// Frames sent before the stop are skipped: each starts with a 0 sequence byte.
		while (in.read() == 0) {
			// The loop's read already took the first 0 byte, so 3 more bytes finish the int. Then
			// the length-prefixed payload is skipped.
			in.skipNBytes(3);
			in.skipNBytes(in.readUnsignedShort());
		}
		// The loop ends on the first byte that is not 0, which is the stop reply's id. readInt and
		// read then take its length 1 and its one-byte body.
		assertEquals(1, in.readInt());
		assertEquals(1, in.read());
		// Touching the notification broadcasts ACTION_STOP_SERVER.
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		waitState(VoiceService.STATE_STOPPED);
		pc.close();
	}

	@Test
	public void wifiV2ClientGetsUdpFramesMutedAndErrorsUntilWifiGoesOff() throws Exception {
		settings.setTransportMode(Settings.TRANSPORT_WIFI);
		start(Settings.TRANSPORT_WIFI);
		Socket pc = connect();
		DataInputStream in = new DataInputStream(pc.getInputStream());
		send(pc, 101, 4, 2, 9, 0, 10, 0);
		assertArrayEquals(new byte[] {0, 4}, receive(in, 101));
		DatagramSocket udp = new DatagramSocket(0, LOOPBACK);
		udp.setSoTimeout(10000);
		int port = udp.getLocalPort();
		// The last two body bytes carry the UDP port high byte first. write keeps only the low 8
		// bits, so port 50000 (0xC350) becomes 195 and 80.
		send(pc, 102, 2, 1, 0, 0, port >> 8, port);
		assertArrayEquals(new byte[] {0}, receive(in, 102));
		send(pc, 103);
		assertArrayEquals(new byte[] {0}, receive(in, 103));
		DatagramPacket frame = new DatagramPacket(new byte[2048], 2048);
		udp.receive(frame);
		// Byte 0 of each datagram is 4 and byte 10 holds the volume. Frames already in flight may
		// still show the old volume, so the muted check loops until a 0 arrives.
		assertEquals(4, frame.getData()[0]);
		assertEquals(Settings.VOLUME_DEFAULT_LEVEL, frame.getData()[10]);
		binder.setMuted(true);
		waitFor(() -> {
			udp.receive(frame);
			return frame.getData()[10] == 0;
		});
		// An unknown id, 99, gets a reply under id 0 whose body is byte 1 followed by the text
		// id=99.
		send(pc, 99, 7);
		byte[] error = receive(in, 0);
		assertEquals("\1id=99", new String(error));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Disabling Wi-Fi and broadcasting the change is enough to stop the Wi-Fi server.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		waitState(VoiceService.STATE_STOPPED);
		udp.close();
		pc.close();
	}

	@Test
	public void bluetoothClientIsAnswered() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		start(Settings.TRANSPORT_BLUETOOTH);
		// Robolectric's server socket close does not end a blocked accept, so this server stays.
		BluetoothSocket socket = shadowOf((android.bluetooth.BluetoothServerSocket) ReflectionHelpers
				.getField(ReflectionHelpers.getField(service, "mBtTransport"), "mServerSocket"))
				.deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		waitState(VoiceService.STATE_CONNECTED);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// The feeder supplies the bytes the service reads, and the reply is read back from the
		// socket's output sink.
		write(feeder, 101, 2, 2, 9, 0, 10, 0);
		assertArrayEquals(new byte[] {0, 4},
				receive(new DataInputStream(shadowOf(socket).getOutputStreamSink()), 101));
		// Closing the feeder ends the client's stream, so the service drops the client and returns
		// to STARTED.
		feeder.close();
		waitState(VoiceService.STATE_STARTED);
	}

	@Test
	public void eachStartErrorLeavesStoppedAndBroadcastsItsCode() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// With the permission denied, the start broadcasts only an error and no state, so start()
		// would wait forever for two state broadcasts.
		binder.start(Settings.TRANSPORT_USB, settings.getControlPort(), settings.getAudioSource());
		waitFor(() -> errors.size() == 1);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		start(Settings.TRANSPORT_WIFI);
		// The adapter is not enabled in this test, so this start reports ERROR_BLUETOOTH_OFF.
		start(Settings.TRANSPORT_BLUETOOTH);
		// A device without Bluetooth reports it as off.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start(Settings.TRANSPORT_BLUETOOTH);
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		// Holding the control port on loopback makes the USB server's bind fail.
		try (ServerSocket taken = new ServerSocket(settings.getControlPort(), 1, LOOPBACK)) {
			start(Settings.TRANSPORT_USB);
		}
		assertEquals(List.of(VoiceService.ERROR_NO_RECORD_PERMISSION, VoiceService.ERROR_WIFI_OFF,
				VoiceService.ERROR_BLUETOOTH_OFF, VoiceService.ERROR_BLUETOOTH_OFF,
				VoiceService.ERROR_USB_CANNOT_OPEN), errors);
		// STARTING then STOPPED for each transport; the permission check changes no state.
		assertEquals(List.of(2, 1, 2, 1, 2, 1, 2, 1), states);
		assertEquals(VoiceService.STATE_STOPPED, binder.getState());
	}

	@Test
	public void secondClientIsClosedAndSilentClientDropped() throws Exception {
		start(Settings.TRANSPORT_USB);
		Socket pc = connect();
		DataInputStream in = new DataInputStream(pc.getInputStream());
		send(pc, 1, 2, 9);
		receive(in, 1);
		send(pc, 2);
		assertArrayEquals(new byte[] {1}, receive(in, 2));
		Socket second = new Socket(LOOPBACK, settings.getControlPort());
		// The short timeout keeps waitFor cycling and draining the looper instead of blocking in
		// read. A read of -1 means the service closed the second connection.
		second.setSoTimeout(50);
		waitFor(() -> {
			try {
				return second.getInputStream().read() == -1;
			} catch (SocketTimeoutException e) {
				return false;
			}
		});
		// Refusing the second client leaves the first one connected.
		assertEquals(VoiceService.STATE_CONNECTED, binder.getState());
		// No poll: the heartbeat check 5 s after the start drops the client.
		waitState(VoiceService.STATE_STARTED);
		binder.stop();
		waitState(VoiceService.STATE_STOPPED);
		second.close();
		pc.close();
	}

	@Test
	public void aMuteSetBeforeTheClientConnectsHoldsForItsStream() throws Exception {
		start(Settings.TRANSPORT_USB);
		binder.setMuted(true);
		Socket pc = connect();
		DataInputStream in = new DataInputStream(pc.getInputStream());
		send(pc, 101, 4, 2, 9, 0, 10, 0);
		receive(in, 101);
		// The port bytes are all 0 here, and the frames are then read from the TCP stream below.
		send(pc, 102, 2, 1, 0, 0, 0, 0);
		receive(in, 102);
		send(pc, 103);
		assertArrayEquals(new byte[] {0}, receive(in, 103));
		// An 11-byte frame header, with byte 0 set to 4 and byte 10 set to the volume.
		byte[] header = new byte[11];
		in.readFully(header);
		assertEquals(4, header[0]);
		// Protocol 4 sends a muted frame with volume 0.
		assertEquals(0, header[10]);
		binder.stop();
		waitState(VoiceService.STATE_STOPPED);
		pc.close();
	}

	@Test
	public void destroyingTheServiceStopsTheServerAndReleasesTheWakeLock() throws Exception {
		start(Settings.TRANSPORT_USB);
		Socket pc = connect();
		// A wake lock is held by the time a client is connected.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// onDestroy is called directly, without the service controller.
		service.onDestroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A read of -1 shows the service closed the client's socket. The following connect must be
		// refused, because the server socket is gone.
		assertEquals(-1, pc.getInputStream().read());
		try (Socket refused = new Socket(LOOPBACK, settings.getControlPort())) {
			fail("still listening");
		} catch (IOException expected) {
		}
		pc.close();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Checks first, then drains the main looper and sleeps 10 ms before checking again. It fails
	 * with "timed out" after 10 s.
	 */
	private void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void waitState(int state) throws Exception {
		// Only the latest state is compared, so earlier transitions do not matter. The isEmpty
		// check guards the very first broadcast.
		waitFor(() -> !states.isEmpty() && states.get(states.size() - 1) == state);
	}

	/** Starts as VoiceActivity does and waits until the start has settled. */
	private void start(int transport) throws Exception {
		// Every start broadcasts exactly two states, STARTING and then either STARTED or STOPPED.
		// Counting from the current size makes the wait work for any number of earlier broadcasts.
		int broadcasts = states.size();
		binder.start(transport, settings.getControlPort(), settings.getAudioSource());
		waitFor(() -> states.size() == broadcasts + 2);
	}

	private Socket connect() throws Exception {
		// Waiting for CONNECTED ensures the service has accepted the client before messages are
		// sent. The read timeout keeps a missing reply from hanging the test.
		Socket pc = new Socket(LOOPBACK, settings.getControlPort());
		pc.setSoTimeout(10000);
		waitState(VoiceService.STATE_CONNECTED);
		return pc;
	}

	private static void send(Socket pc, int id, int... body) throws Exception {
		write(pc.getOutputStream(), id, body);
	}

	private static void write(OutputStream stream, int id, int... body) throws Exception {
		DataOutputStream out = new DataOutputStream(stream);
		// The id is written as one byte, the length as a big-endian int, and each body value as
		// one byte. For example, send(pc, 1, 2, 9) writes 01 00 00 00 02 02 09.
		out.write(id);
		out.writeInt(body.length);
		for (int b : body) {
			out.write(b);
		}
		out.flush();
	}

	private static byte[] receive(DataInputStream in, int id) throws Exception {
		// The reply id must match. readFully then blocks until the whole body has arrived, or
		// until the socket's read timeout ends the test.
		assertEquals(id, in.read());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}
}
