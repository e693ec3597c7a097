package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * V2 poll request. Any body is skipped, so only its id carries meaning.
 */
public class V2PollReq extends Request {
    @Override
    public int getID() {
        return V2_POLL_REQ;
    } // end getID ()

    @Override
    public int getLength() {
        return 0;
    } // end getLength(), method

    @Override
    public void read (DataInputStream in) throws IOException {
        int len =in.readInt();
        in.skipBytes (len);
    } // end read (DataInputStream), method
} // end class V2PollReq
