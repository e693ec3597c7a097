/*
 * Converts 16-bit PCM from one sample rate to another through native code. init, resample and
 * release each check the same-rate flag first. When both rates match, no native resampler state is
 * ever set up, and resample becomes a plain array copy.
 */
package com.wo.lib.audio;

public class Resampler {
	static {
		System.loadLibrary("codec-s");
	}
	
	private int inputRate;
	private int outputRate;
	
	private boolean sameRate;
	
	private native void initResamplerNative(int inputRate, int outputRate);
	
	private native int resampleNative(short[] input, int inputOffset, int inputLength, short[] output);
	
	private native void deinitResamplerNative();

	public Resampler(int inputRate, int outputRate) {
		this.inputRate = inputRate;
		this.outputRate = outputRate;
		
		sameRate = this.inputRate == this.outputRate;
	}

	public void init() {
		if (sameRate)
			return;
	
		initResamplerNative(inputRate, outputRate);
	}
	
	public boolean resample(short[] input, int inputOffset, int inputLength, short[] output) {
		if (sameRate) {
			// Copies inputLength samples to the start of output, so output must hold at least that
			// many. For example, offset 100 and length 480 fill output[0..479].
			System.arraycopy(input, inputOffset, output, 0, inputLength);
			return true;
		}
		return resampleNative(input, inputOffset, inputLength, output) > 0;
	}

	public void release() {
		if (sameRate)
			return;
		
		deinitResamplerNative();
	}
}
