package com.wo.voice.message.legacy;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Returns the status of a stop response.
 *
 */
public class StopResp extends Response {
    private int mStatus;

	public StopResp (int status) {
		mStatus =status;
	} // end StopResp, constructor

    @Override
    public void write (DataOutputStream out) throws IOException {
        // One-byte body. Only the low 8 bits of the status are written, so values 0 to 255
        // round-trip.
        writeHeader (out, STOP_RESP, 1);
		out.write (mStatus);
        out.flush();
    } // end write (DataOutputStream), method
    
} // end StopResp, class
