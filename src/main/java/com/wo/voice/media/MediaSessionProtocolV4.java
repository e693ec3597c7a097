/*
 * Streams captured audio over a media channel in protocol version 4 framing, where each encoded
 * payload gets an eleven-byte header built with a DataOutputStream. A worker thread from
 * startStreaming reads, encodes and sends packets while the shared volatile flag is set;
 * stopStreaming clears it and joins. Unlike versions 2 and 3, samples are never scaled or silenced
 * here: the volume, or 0 when muted, travels in the header, and the sequence and timestamp come
 * from the captured packet.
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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class MediaSessionProtocolV4 implements MediaSession {
	
	private static final String TAG = "MediaSessionProtocolV2";
	
	private boolean mMuted;
	private int mCodec;
	private int mSamplingRate;
	private int mDuration;
	private Settings mSettings;
	private MediaChannel mChannel;
	private volatile boolean streaming;
	private Thread mThread;
	

	public MediaSessionProtocolV4(MediaChannel channel, Settings settings, 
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
					// Prevents the finally block from closing an encoder that failed to open.
					encoder = null;
					throw new IOException("Cannot open codec " + mCodec);
				}
				audioCapture.open();
				AudioPacket audioPkt = null;
				AudioPacket.genSilencePacket(mSamplingRate, mDuration);
				// The encoder writes from offset 0; the header is prepended when the frame is
				// assembled.
				byte[] encodedRaw = new byte[1024];
				while(streaming) {
					audioPkt = audioCapture.readPacket();
					if(null != audioPkt) {
			            int volume = 0;
			            if(mMuted) {
			            	volume = 0;
			            } else {
			            	volume = mSettings.getVolume();
			            }
			            short[] encodeInput = audioPkt.getSamples();
						int encodedLen = encoder.encode(encodeInput, 0, encodeInput.length, encodedRaw, 0);
						if(encodedLen > 0) {
							// The header is 11 bytes: two single bytes, two shorts, an int and the
							// volume byte; 200 payload bytes make a 211-byte frame.
							encodedLen += 11;
							ByteArrayOutputStream bos = new ByteArrayOutputStream(encodedLen);
							DataOutputStream dos = new DataOutputStream(bos);
							dos.write(4);
							dos.write(0);
							// The length field excludes the first four bytes, so 211 becomes 207.
							dos.writeShort(encodedLen - 4);
							dos.writeShort(audioPkt.getSequence());
							dos.writeInt(audioPkt.getTimeStamp());
							dos.write(volume);
							// Subtracting 11 again recovers the payload length the encoder
							// returned.
							dos.write(encodedRaw, 0, encodedLen-11);
							dos.flush();
							byte[] encodedPkt = bos.toByteArray();
							// The array from toByteArray holds exactly encodedLen bytes, matching
							// the length passed.
							mChannel.writeFrame(encodedPkt, 0, encodedLen);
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
				// Makes isStreaming false after errors too, so startStreaming can launch a fresh
				// thread.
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
			// Cleared before join so the loop ends at its next check and the thread can return.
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
