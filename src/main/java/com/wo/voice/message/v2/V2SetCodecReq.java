/*
 * Reads the codec setup body: after the length come a signed byte algorithm, a signed byte rate
 * and a four-byte UDP port, six bytes in all; anything beyond is skipped.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * V2 of codec request
 */
public class V2SetCodecReq extends Request {
    private int algorithm;
    private int rate;
    private int port;

    @Override
    public int getID() {
        return Request.V2_SET_CODEC_REQ;
    }

    @Override
    public int getLength() {
        return 6;
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        // header was already read by Request.parse()

        // length
        int len = in.readInt();
        // getLength doubles as the minimum body size; a length of 6 reads the fields and skips 0.
        if ( len < getLength() )
            throw new IOException( "Invalid request - too short." );

        // body
        algorithm = in.readByte();
        rate = in.readByte();
        // readInt is big-endian, so bytes 00 00 1F 90 give port 8080.
        port = in.readInt();

        in.skipBytes( len - getLength() );
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public int getRate() {
        return rate;
    }

    public int getUdpPort() {
        return port;
    }
}
