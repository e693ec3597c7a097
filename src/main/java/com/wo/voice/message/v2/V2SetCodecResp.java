/*
 * Writes the set-codec reply as a header with body length 1, followed by the result byte, then
 * flushes.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Response to V2SetCodecReq
 */
public class V2SetCodecResp extends Response {

    private int result;

    public V2SetCodecResp( int result ) {
        this.result = result;
    }

    @Override
    public void write( DataOutputStream out ) throws IOException {
        // header
        writeHeader( out, V2_SET_CODEC_RESP, 1 );
        // body
        out.write( result );
        // Flushing sends the reply at once rather than leaving it in a buffer.
        out.flush();
    }

}
