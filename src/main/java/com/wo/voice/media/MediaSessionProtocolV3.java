/*
 * Streams captured audio over a media channel in protocol version 3 framing: each encoded payload
 * follows a six-byte header carrying an XOR checksum, a 16-bit sequence and the payload length. A
 * worker thread started by startStreaming reads, mutes or scales, encodes and writes packets while
 * the shared volatile flag stays set; stopStreaming clears the flag and joins the thread. The
 * worker closes the encoder, capture and channel when it ends.
 */
package com.wo.voice.media;

import android.util.Log;

import com.wo.voice.Settings;
import com.wo.voice.lib.audio.AudioCapture;
import com.wo.voice.lib.audio.AudioPacket;
import com.wo.voice.lib.audio.NullEncoder;
import com.wo.voice.lib.audio.OpusEncoder;
import com.wo.voice.lib.audio.VoiceEncoder;
import com.wo.voice.message.Request;
import com.wo.voice.transport.MediaChannel;

import java.io.IOException;
import java.util.Calendar;

public class MediaSessionProtocolV3 implements MediaSession {
	
	private static final String TAG = "MediaSessionProtocolV2";
	
	private boolean mMuted;
	private int mCodec;
	private int mSamplingRate;
	private int mDuration;
	private Settings mSettings;
	private MediaChannel mChannel;
	/**
	 * Read by the worker on every loop pass; cleared by stopStreaming or by the worker on exit.
	 */
	private volatile boolean streaming;
	private Thread mThread;
	

	public MediaSessionProtocolV3(MediaChannel channel, Settings settings, 
			int samplingRate, int duration, int codec) {
		mChannel = channel;
		mSettings = settings;
		mSamplingRate = samplingRate;
		mDuration = duration;
		mCodec = codec;
		mMuted = false;
		streaming = false;
	}
	
	class StreamingThread extends Thread {

		@Override
		public void run() {
			VoiceEncoder encoder = null;
			AudioCapture audioCapture = new AudioCapture(
					mSettings.getAudioSource(), mSamplingRate, mDuration);
			Calendar cal = Calendar.getInstance();
			long start = cal.getTimeInMillis();
        	long len = 0;

			try {
				encoder = getEncoder(mCodec);
				if(encoder == null || !encoder.open()) {
					// Keeps the finally block from closing an encoder whose open failed.
					encoder = null;
					throw new IOException("Cannot open codec " + mCodec);
				}
				audioCapture.open();
				AudioPacket audioPkt = null;
				AudioPacket silencePkt = AudioPacket.genSilencePacket(mSamplingRate, mDuration);
				byte[] encodedPkt = new byte[2048];
				short encodedSeq = 0;
				while(streaming) {
					audioPkt = audioCapture.readPacket();
					if(null != audioPkt) {
			            if(mMuted) {
			            	// Muting swaps in a prebuilt silent packet rather than scaling the
			            	// captured one.
			            	audioPkt = silencePkt;
			            } else {
			            	audioPkt.adjustVolume(mSettings.getVolume());
			            }
			            short[] encodeInput = audioPkt.getSamples();
						// The payload lands at offset 6 so the header can be written in place
						// before it.
						int encodedLen = encoder.encode(encodeInput, 0, encodeInput.length, encodedPkt, 6);
						if(encodedLen > 0) {
							// 6-byte header: XOR checksum, 0, 2-byte sequence, 2-byte payload length
							int frameLen = encodedLen + 6;
							// The checksum covers only payload bytes; for a payload of 0x12, 0x34
							// it is 0x26.
							int chksum = 0;
							for(int i = 6; i < frameLen; i++)
								chksum ^= encodedPkt[i];
							encodedPkt[0] = (byte)chksum;
							encodedPkt[1] = 0;
							// Only the low 16 bits of the sequence go out, so after 0x7FFF the
							// short wraps to 0x8000 and the written bytes keep counting up.
							encodedPkt[2] = (byte) ((encodedSeq >> 8) & 0xff);
							encodedPkt[3] = (byte) (encodedSeq & 0xff);
							encodedSeq++;
							encodedPkt[4] = (byte) (encodedLen >> 8);
							encodedPkt[5] = (byte) (encodedLen & 0xff);
							mChannel.writeFrame(encodedPkt, 0, frameLen);
						} else {
                    		Log.e(TAG, "Audio encoding failed!");
						}
					}
				} // end of while

			} catch (IOException e) {
				Log.e(TAG, "Streaming error: " + e.toString());
			} finally {
				if(encoder != null) {
					encoder.close();
				}
				audioCapture.close();
				mChannel.close();
				// Lets isStreaming show false after a failure and allows startStreaming to spawn a
				// new thread.
				streaming = false;
			}
			cal = Calendar.getInstance();
			len = cal.getTimeInMillis() - start;
		}
		
	}
	
	private VoiceEncoder getEncoder(int codec) {
		VoiceEncoder encoder = null;
		switch(codec) {
		case Request.CODEC_OPUS:
			encoder = new OpusEncoder(mSamplingRate, 1, mDuration);
			break;
		case Request.CODEC_NULL:
			encoder = new NullEncoder();
			break;
		default:
			// Unknown codecs yield null, which run reports as an IOException.
			Log.e(TAG, "unrecognized codec: " + mCodec);
		}
		return encoder;
	}

	@Override
	public void setMuted(boolean muted) {
		mMuted = muted;	
	}
	
	@Override
	public synchronized void startStreaming() {
		if(!streaming) {
			streaming = true;
			mThread = new StreamingThread();
			mThread.setPriority(Thread.MAX_PRIORITY);
			mThread.start();
		}
	}
	
	@Override
	public synchronized void stopStreaming() {
		if(streaming) {
			// Cleared before join so the loop stops at its next check and the thread can end.
			streaming = false;
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public boolean isStreaming() {
		return streaming;
	}
}
