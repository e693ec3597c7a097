package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * version 2 of stop request
 */
public class V2StopReq extends Request {
    @Override
    public int getID() {
        return Request.V2_STOP_REQ;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public void read( DataInputStream in ) throws IOException {
        // header was already read by Request.parse()

        // length
        int len = in.readInt();
        // Nothing in the body is used; skipping the declared length keeps the next header aligned.
        in.skipBytes( len );
    }
}
