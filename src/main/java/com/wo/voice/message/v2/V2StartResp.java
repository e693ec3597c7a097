/*
 * Writes the start reply: a header with body length 1, then the result as a single byte, then a
 * flush.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * response to V2StartReq
 */
public class V2StartResp extends Response {

    private int result;

    public V2StartResp( int result ) {
        this.result = result;
    }

    @Override
    public void write( DataOutputStream out ) throws IOException {
        // header
        writeHeader( out, V2_START_RESP, 1 );
        // body
        out.write( result );
        // Flushing sends the reply at once rather than leaving it in a buffer.
        out.flush();
    }
}
