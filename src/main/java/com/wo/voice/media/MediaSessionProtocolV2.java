/*
 * Streams captured audio over a media channel in the framing of protocol version 2. startStreaming
 * launches a worker thread that reads packets, silences or scales them, encodes them and writes
 * each with a six-byte header; stopStreaming clears the shared volatile flag and waits for the
 * thread to finish. The worker releases the encoder, capture and channel itself, so the channel is
 * closed whichever way streaming stops.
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

public class MediaSessionProtocolV2 implements MediaSession {
	
	private static final String TAG = "MediaSessionProtocolV2";
	
	private boolean mMuted;
	private int mCodec;
	private int mSamplingRate;
	private int mDuration;
	private Settings mSettings;
	private MediaChannel mChannel;
	/**
	 * Set before the thread starts and cleared by stopStreaming or by the worker on exit; the loop
	 * rereads it for each packet.
	 */
	private volatile boolean streaming;
	private Thread mThread;
	

	public MediaSessionProtocolV2(MediaChannel channel, Settings settings, 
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
					// Nulled so the finally block does not close an encoder that never opened.
					encoder = null;
					throw new IOException("Cannot open codec " + mCodec);
				}
				audioCapture.open();
				AudioPacket audioPkt = null;
				// Built once and reused for every muted packet.
				AudioPacket silencePkt = AudioPacket.genSilencePacket(mSamplingRate, mDuration);
				byte[] encodedPkt = new byte[2048];
				short encodedSeq = 0;
				while(streaming) {
					audioPkt = audioCapture.readPacket();
					if(null != audioPkt) {
			            if(mMuted) {
			            	audioPkt = silencePkt;
			            } else {
			            	audioPkt.adjustVolume(mSettings.getVolume());
			            }
			            short[] encodeInput = audioPkt.getSamples();
						// Writing the payload at offset 6 leaves room to fill the header in front
						// of it without copying.
						int encodedLen = encoder.encode(encodeInput, 0, encodeInput.length, encodedPkt, 6);
						if(encodedLen > 0) {
							// 6-byte header: 4-byte sequence, 2-byte payload length
							int frameLen = encodedLen + 6;
							encodedPkt[0] = (byte) ((encodedSeq >> 24) & 0xff);
							encodedPkt[1] = (byte) ((encodedSeq >> 16) & 0xff);
							encodedPkt[2] = (byte) ((encodedSeq >> 8) & 0xff);
							encodedPkt[3] = (byte) (encodedSeq & 0xff);
							encodedSeq++;
							// Big-endian payload length; 300 encoded bytes give 0x01, 0x2C and a
							// 306-byte frame.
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
				// Clearing here lets isStreaming report false after an error and lets a later
				// startStreaming create a new thread.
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
			// Returns null here, which run turns into an IOException.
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
			// Cleared before join so the loop ends at its next check and the thread can finish.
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
