package com.wo.voice.message.legacy;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Poll request. Its body is skipped.
 *
 */
public class PollReq extends Request {
    @Override
    public int getID() {
        return POLL_REQ;
    } // end getID ()

    @Override
    public int getLength() {
        return 0;
    } // end getLength(), method

    @Override
    public void read (DataInputStream in) throws IOException {
        // Body content is ignored; reading the length and skipping keeps the stream aligned for
        // the next request.
        int len =in.readInt();
        in.skipBytes (len);
    } // end read (DataInputStream), method
} // end PollReq, class
