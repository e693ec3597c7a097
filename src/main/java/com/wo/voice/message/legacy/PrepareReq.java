package com.wo.voice.message.legacy;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Prepare request, carrying the client's major and minor version.
 */
public class PrepareReq extends Request {
	private int major,minor;

    @Override
    public int getID () {
        return PREPARE_REQ;
    } // end getID () method

    @Override
    public int getLength () {
        return 2;
    } // end getLength (), method

    @Override
    public void read (DataInputStream in) throws IOException {
        int len = in.readInt ();
        // The body must hold at least the two version bytes. Any extra trailing bytes are skipped
        // below.
        if (len < getLength ())
            throw new IOException ("Invalid request - too short.");
        
        // Signed reads, so versions above 127 come back negative.
        major =in.readByte();
        minor =in.readByte();        
        in.skipBytes (len - getLength ());      
    } // end read (DataInputStream), method

    public int getVerMajor() {
		return major;
	} // end getVerMajor (), method

	public int getVerMinor() {
		return minor;
	} // end getVerMinor (), method
} // end PrepareReq, class
