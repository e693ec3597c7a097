package com.wo.voice.message.legacy;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stop request.
 */
public class StopReq extends Request {
    @Override
    public int getID () {
        return STOP_REQ;
    } // end getID (), method

    @Override
    public int getLength() {
        return 0;
    } // end getLength (), method

    @Override
    public void read (DataInputStream in) throws IOException {
        // Any body is read past and ignored so the next request header is read from the right
        // place.
        int len =in.readInt();
        in.skipBytes (len);
    } // end read (DataInputStream), method
} // end StopReq, class
