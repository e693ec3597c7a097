package com.wo.voice.message.legacy;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Returns success or failure of the start request.
 *
 */
public class StartResp extends Response {
    private int mStatus;

    public StartResp (int status) {
	mStatus =status;
    } // end StartResp, constructor

    @Override
    public void write(DataOutputStream out) throws IOException {
        // One-byte body. Only the low 8 bits of the status are written, so values 0 to 255
        // round-trip.
        writeHeader (out, START_RESP, 1 );
		out.write (mStatus);
        out.flush();
    } // end write (DataOutputStream), method

} // end StartResp, class
