package com.wo.voice.message.legacy;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Response to a prepare request, carrying version, codec and band.
 */
public class PrepareResp extends Response {
    private int mVerMajor;
    private int mVerMinor;
    private int mCodec;
    private int mBand;

    public PrepareResp (int major, int minor, int codec, int band) {
        mVerMajor =major;
        mVerMinor =minor;
        mCodec =codec;
        mBand =band;
    } // end PrepareResp, constructor

    @Override
    public void write (DataOutputStream out) throws IOException {
        // The four-byte body is major, minor, codec, band in that order, each cut to its low 8
        // bits.
        writeHeader (out, PREPARE_RESP, 4 );
		out.write (mVerMajor);
		out.write (mVerMinor);
        out.write (mCodec);
        out.write (mBand);
        // Flushed so the reply goes out without waiting for more output.
        out.flush();
    } // end write (DataOutputStream), method
} // end PrepareResp, class
