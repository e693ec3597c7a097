/*
 * Tests request parsing and response writing for frames made of a one-byte id, a four-byte body
 * length and the body. stream joins several requests into one input, so Request.parse is called
 * repeatedly on the same stream and must consume exactly one frame each time. Responses are
 * checked only for agreeing with their own length field.
 */
package com.wo.voice.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wo.voice.message.legacy.PrepareReq;
import com.wo.voice.message.legacy.PrepareResp;
import com.wo.voice.message.legacy.StartResp;
import com.wo.voice.message.legacy.StopResp;
import com.wo.voice.message.v2.V2CheckVersionReq;
import com.wo.voice.message.v2.V2CheckVersionResp;
import com.wo.voice.message.v2.V2SetCodecReq;
import com.wo.voice.message.v2.V2SetCodecResp;
import com.wo.voice.message.v2.V2StartResp;
import com.wo.voice.message.v2.V2StopResp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class MessageTest {
	static byte[] request(int id, byte... body) {
		// ByteBuffer is big-endian by default, so request(1, 2, 9, 7) gives 01 00 00 00 03 02 09
		// 07.
		return ByteBuffer.allocate(5 + body.length).put((byte) id).putInt(body.length).put(body).array();
	}

	static DataInputStream stream(byte[]... requests) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] r : requests) {
			all.write(r);
		}
		return new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
	}

	@Test
	public void parsesEachRequestAndSkipsAnUnknownOnesBody() throws IOException {
		// Id 50 is unknown and carries a three-byte body that the parser must skip.
		DataInputStream in = stream(request(1, (byte) 2, (byte) 9, (byte) 7), request(2), request(3),
				request(10), request(50, (byte) 1, (byte) 2, (byte) 3),
				request(101, (byte) 4, (byte) 5, (byte) 1, (byte) 0, (byte) 10, (byte) 2),
				request(102, (byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 0x1f, (byte) 0x9e),
				request(103), request(104), request(105));
		PrepareReq prepare = (PrepareReq) Request.parse(in);
		assertEquals(2, prepare.getVerMajor());
		assertEquals(9, prepare.getVerMinor());
		// The final 0 is the unknown id 50. The next parse reading request 101 correctly shows its
		// body was skipped.
		int[] ids = {2, 3, 10, 0};
		for (int id : ids) {
			assertEquals(id, Request.parse(in).getID());
		}
		V2CheckVersionReq check = (V2CheckVersionReq) Request.parse(in);
		assertEquals(4, check.getProtocolVersion());
		// Bytes 5, 1 read as 0x0501 and bytes 10, 2 as 0x0a02, after the protocol version byte 4.
		assertEquals(0x0501, check.getClientVersion());
		assertEquals(0x0a02, check.getOsVersion());
		V2SetCodecReq codec = (V2SetCodecReq) Request.parse(in);
		assertEquals(2, codec.getAlgorithm());
		assertEquals(1, codec.getRate());
		// The last two body bytes, 0x1f 0x9e, give 8094.
		assertEquals(8094, codec.getUdpPort());
		for (int id = 103; id <= 105; id++) {
			assertEquals(id, Request.parse(in).getID());
		}
		// No leftover bytes proves that every parse consumed its whole frame.
		assertEquals(0, in.available());
	}

	@Test
	public void refusesPrepareAndCheckVersionBodiesThatAreTooShort() {
		// Both bodies are shorter than the ones the first test parses: one byte for prepare and
		// three for check-version.
		byte[][] requests = {request(1, (byte) 2), request(101, (byte) 4, (byte) 5, (byte) 1)};
		for (byte[] r : requests) {
			try {
				Request.parse(stream(r));
				fail();
			} catch (IOException expected) {
				// Parse reports a short body as an IOException naming it too short.
				assertTrue(expected.getMessage().contains("too short"));
			}
		}
	}

	@Test
	public void eachResponseWritesTheBodyItsHeaderAnnounces() throws IOException {
		// ErrorResp with null text is included so that a missing message must still give a
		// matching length.
		Response[] responses = {new ErrorResp(1, "id=50"), new ErrorResp(1, null),
				new PrepareResp(2, 9, 2, 1), new StartResp(1), new StopResp(1),
				new V2CheckVersionResp(0, 4), new V2SetCodecResp(0), new V2StartResp(0),
				new V2StopResp(0)};
		for (Response response : responses) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			response.write(new DataOutputStream(bytes));
			ByteBuffer written = ByteBuffer.wrap(bytes.toByteArray());
			// Skips the id byte. remaining() is evaluated before getInt(), so for a 3-byte body 7
			// - 4 = 3 is compared with the length field.
			written.get();
			assertEquals(written.remaining() - 4, written.getInt());
		}
	}
}
