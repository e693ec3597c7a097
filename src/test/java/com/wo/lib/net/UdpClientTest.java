package com.wo.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test that loads the app's JNI libraries: a library loads into one
// class loader per JVM, and Robolectric's sandbox is the one they share.
@RunWith(RobolectricTestRunner.class)
public class UdpClientTest {
	@Test
	public void sendsEachCallAsOneDatagram() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			UdpClient client = new UdpClient("127.0.0.1", server.getLocalPort());
			assertTrue(client.open());
			byte[] data = {9, 1, 2, 3, 4, 9};
			client.send(data, 1, 4);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			server.receive(packet);
			client.close();
			assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
	}

	@Test
	public void openFailsForAHostThatDoesNotResolve() {
		assertFalse(new UdpClient("no-such-host.invalid", 8126).open());
	}
}
