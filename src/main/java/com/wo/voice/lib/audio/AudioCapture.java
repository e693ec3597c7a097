/*
 * Records mono 16-bit PCM from an Android audio source and delivers fixed-length frames at a
 * requested rate. open() creates the recorder at that rate, or at 44100 Hz with a resampler,
 * enables echo cancelling and noise suppression where available, and starts a pump thread. That
 * thread reads, resamples and queues packets in a shared list capped at five, dropping the oldest,
 * and readPacket() blocks on that list. close() clears the volatile state to stop the pump,
 * releases the hardware and wakes blocked readers, which get null.
 */
package com.wo.voice.lib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class AudioCapture {
	private final String TAG = "AudioCapture";
	private final boolean D = false;

	private static final int MAX_FRAME_COUNT = 5;

	private static final int STATE_INIT = 0;
	private static final int STATE_OPENED = 1;

	private int mAudioSource;
	private int mSamplingRate;
	private int mFrameDuration;
	private int mSamplesPerRawFrame;

	private int mSamplesPerFrame;
	private AudioRecord mAudioRecord = null;
	private Resampler mResampler;

	private ArrayList<AudioPacket> mPackets;
	private Thread mPumpThread;

	private AcousticEchoCanceler mEchoCanceler;
	private NoiseSuppressor mNoiseSuppressor;

	private volatile int mState = STATE_INIT;

	public AudioCapture(int audioSource, int samplingRate, int frameDuration) {
		mAudioSource = audioSource;
		mSamplingRate = samplingRate;
		mFrameDuration = frameDuration;
	}

	/**
	 * Returns false if already open, or if neither the requested rate nor the 44100 Hz fallback
	 * gives an initialized recorder; the resampler just opened is then closed again.
	 */
	public synchronized boolean open() {
		boolean ret = false;
		if (mState == STATE_INIT) {
			if (setup(mSamplingRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT)) {
				mResampler = new Resampler(mSamplingRate, mSamplingRate);
				mResampler.open();
			} else {
				// Fall back to 44100Hz capture and resample to the requested rate
				setup(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				mResampler = new Resampler(44100, mSamplingRate);
				mResampler.open();
			}

			if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				// Output frame length at the requested rate, e.g. 16000 Hz and 20 ms give 320
				// samples, whatever the raw capture rate.
				mSamplesPerFrame = mSamplingRate * mFrameDuration / 1000;
				checkAndEnableNsEC();

				mState = STATE_OPENED;
				mPackets = new ArrayList<>();

				mAudioRecord.startRecording();
				mPumpThread = new PumpThread();
				mPumpThread.setPriority(Thread.MAX_PRIORITY);
				mPumpThread.start();
				ret = true;
			} else {
				Log.e(TAG, "Failed to initialize AudioRecord");
				mResampler.close();
			}
		}
		return ret;
	}

	/**
	 * Sets mSamplesPerRawFrame for the capture rate and sizes the buffer for at least five raw
	 * frames: at 44100 Hz and 20 ms that is 882 samples, 1764 bytes, so at least 8820 bytes.
	 */
	private boolean setup(int rate, int chCfg, int fmt) {
		int bufSizeInByte = AudioRecord.getMinBufferSize(rate, chCfg, fmt);

		mSamplesPerRawFrame = mFrameDuration * rate / 1000;
		int pcmFrameSize = mSamplesPerRawFrame * 2;
		if (bufSizeInByte < pcmFrameSize * MAX_FRAME_COUNT) {
			bufSizeInByte = pcmFrameSize * MAX_FRAME_COUNT;
		}

		try {
			mAudioRecord = new AudioRecord(mAudioSource, rate, chCfg, fmt, bufSizeInByte);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return false;
		}

		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			mAudioRecord.release();
			mAudioRecord = null;

			return false;
		}

		return true;
	}

	public synchronized boolean close() {
		boolean ret = false;
		if (mState == STATE_OPENED) {
			// Clearing the state first ends the pump loop, so the join returns before the recorder
			// is stopped and released.
			mState = STATE_INIT;
			try {
				mPumpThread.join();
			} catch (InterruptedException e) {
				// Do nothing
			}

			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
			if (mEchoCanceler != null) {
				mEchoCanceler.release();
				mEchoCanceler = null;
			}
			if (mNoiseSuppressor != null) {
				mNoiseSuppressor.release();
				mNoiseSuppressor = null;
			}
			// Wakes readers blocked in readPacket; they see the cleared state and return null.
			synchronized (mPackets) {
				mPackets.notifyAll();
			}
			mPackets.clear();
			mResampler.close();
			ret = true;
		}
		return ret;
	}

	/**
	 * Blocks while open and the queue is empty, then removes the oldest packet; returns null if
	 * not open or if close() runs during the wait. Interrupts are ignored.
	 */
	public AudioPacket readPacket() {
		AudioPacket ret = null;
		if (mState == STATE_OPENED) {
			synchronized (mPackets) {
				while (mPackets.isEmpty() && mState == STATE_OPENED) {
					try {
						mPackets.wait();
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
				// Check closing
				if (mState == STATE_OPENED) {
					ret = mPackets.remove(0);
				}
			}
		}
		return ret;
	}

	/**
	 * Loops until cnt shorts are in, since one read may return fewer; any negative return code
	 * gives false.
	 */
	private boolean readBlockFromHardware(short[] buf, int offset, int cnt) {
		int got = 0;
		while (got != cnt) {
			int rc = mAudioRecord.read(buf, offset + got, cnt - got);
			if (rc < 0) {
				return false;
			}
			got += rc;
		}
		return true;
	}

	class PumpThread extends Thread {
		@Override
		public void run() {
			int frameSequence = 0;
			short[] data = new short[mSamplesPerRawFrame];
			short[] rData = new short[mSamplesPerFrame];
			int timestamp;

			long begin = getCurrentTimeInMillSeconds();
			while (mState == STATE_OPENED) {
				long current = getCurrentTimeInMillSeconds();
				timestamp = (int) (current - begin);

				if (readBlockFromHardware(data, 0, data.length)) {
					mResampler.process(data, 0, data.length, rData);
				} else {
					break;
				}

				synchronized (mPackets) {
					// Drop the oldest packet when too many are unread
					if (mPackets.size() >= MAX_FRAME_COUNT) {
						mPackets.remove(0);
					}
					// rData is reused every loop, which works because the packet constructor
					// copies the samples.
					mPackets.add(new AudioPacket(frameSequence, timestamp, rData));
					// Readers wait only while the queue is empty, so only the empty-to-one step
					// needs a notify.
					if (mPackets.size() == 1) {
						mPackets.notify();
					}
					frameSequence++;
				}
			}
		}
	}

	private void checkAndEnableNsEC() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int sessionID = mAudioRecord.getAudioSessionId();
			if (AcousticEchoCanceler.isAvailable()) {
				mEchoCanceler = AcousticEchoCanceler.create(sessionID);
				if (mEchoCanceler != null) {
					if (!mEchoCanceler.getEnabled()) {
						mEchoCanceler.setEnabled(true);
					}
				}
			}
			if (NoiseSuppressor.isAvailable()) {
				mNoiseSuppressor = NoiseSuppressor.create(sessionID);
				if (mNoiseSuppressor != null) {
					if (!mNoiseSuppressor.getEnabled()) {
						mNoiseSuppressor.setEnabled(true);
					}
				}
			}
		}
	}

	private long getCurrentTimeInMillSeconds() {
		return SystemClock.elapsedRealtime();
	}
}
