/*
 * Bridges AudioEncoder to native code in the codec-s library, where init and release call the
 * native init and deinit routines and encode passes one frame of samples.
 */
package com.wo.lib.audio;

public class SpeexEncoder implements AudioEncoder {
    // Number of PCM samples consumed per encoded frame
    public final int frameSize = 160;

    private native void lpcDeinitNative();

    private native byte[] lpcEncodeNative(short[] samples, int offset, int length);

    private native boolean lpcInitNative();

    static {
        System.loadLibrary("codec-s");
    }

    @Override
    public void init() {
        lpcInitNative();
    }

    @Override
    public void release() {
        lpcDeinitNative();
    }

    @Override
    public byte[] encode(short[] samples) {
        // Only the first 160 samples, starting at index 0, are passed to native code.
        return lpcEncodeNative(samples, 0, this.frameSize);
    }
}
