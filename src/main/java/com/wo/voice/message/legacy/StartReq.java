package com.wo.voice.message.legacy;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Start request. Its body is skipped.
 */
public class StartReq extends Request {

    public int getID () {
        return START_REQ;
    } // end getId (), method

    public int getLength () {
        return 0;
    } // end getLength (), method

    public void read (DataInputStream in) throws IOException {
        // Any body is read past and ignored so the next request header is read from the right
        // place.
        int len = in.readInt ();
        in.skipBytes (len);
    } // end read (DataInputStream), method
} // end StartReq, class
