/*
 * Represents a request whose id byte Request.parse did not match; read takes the four-byte length
 * and skips that many body bytes instead of interpreting them.
 */
package com.wo.voice.message;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An unknown request type - did not parse.
 */


public class UnknownReq extends Request {
    /**
     * Text from the parser naming the id, such as "id=42".
     */
    private String hint;

    public UnknownReq( String hint ) {
        this.hint =hint;
    }

    @Override
    public int getID () {
        return UNKNOWN_REQ;
    }

    @Override
    public int getLength () {
        return 0;
    }

    public String getHint() {
        return hint;
    }

    @Override
    public void read( DataInputStream in ) throws IOException {
        int len = in.readInt ();
        in.skipBytes (len);
    }

} // end UnknownReq, class
