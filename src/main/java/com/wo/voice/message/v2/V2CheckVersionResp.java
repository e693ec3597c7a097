/*
 * Writes the version check reply: a header with this id and body length 2, then the result and
 * protocol version as one byte each, then a flush.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Response;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Response to V2CheckVersionReq
 */
public class V2CheckVersionResp extends Response {
    private int result;
    private int protocolVersion;

    public V2CheckVersionResp( int result, int protocolVersion) {
        this.result = result;
        this.protocolVersion = protocolVersion;
    }

    @Override
    public void write( DataOutputStream out ) throws IOException {
        // header
        writeHeader( out, V2_CHECK_VERSION_RESP, 2 );
        // body
        out.write( result );
        // write(int) sends only the low eight bits, so values above 255 lose their high bits.
        out.write( protocolVersion );

        out.flush();
    }
}
