/*
 * Parses the version check body: a four-byte length, then six one-byte fields for protocol
 * version, client major and minor, OS type, and OS major and minor, with any extra bytes skipped.
 * The version getters pack a major and minor pair into one int, with the major in the high byte.
 */
package com.wo.voice.message.v2;

import com.wo.voice.message.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Version check request, carrying protocol, client and OS versions.
 */
public class V2CheckVersionReq extends Request {

    public static final int OS_TYPE_WINDOWS = 0;
    public static final int OS_TYPE_MACOS   = 1;

    private int protocolVersion;
    private int clientMajorVersion;
    private int clientMinorVersion;
    private int osType;
    private int osMajorVersion;
    private int osMinorVersion;
    /**
     * The body length as sent, which getLength returns, not a fixed six.
     */
    private int length;

    @Override
    public int getID() {
        return V2_CHECK_VERSION_REQ;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void read( DataInputStream in ) throws IOException {
        // length
        length = in.readInt();
        // A length under 6 is rejected before any body byte is read; a length of 8 reads six
        // fields and skips 2.
        if ( length < 6 )
            throw new IOException( "Invalid request - too short." );
        // body
        protocolVersion = in.readByte();
        // Version parts are read unsigned (0 to 255), while the protocol version and OS type are
        // signed bytes.
        clientMajorVersion = in.readUnsignedByte();
        clientMinorVersion = in.readUnsignedByte();
        osType = in.readByte();
        osMajorVersion = in.readUnsignedByte();
        osMinorVersion = in.readUnsignedByte();

        in.skipBytes( length - 6 );
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getClientVersion() {
        // Example: client 2.10 gives (2 << 8) | 10 = 522.
        return ( clientMajorVersion << 8 ) | clientMinorVersion;
    }

    public int getOsType() {
        return osType;
    }

    public int getOsVersion() {
        return ( osMajorVersion << 8 ) | osMinorVersion;
    }
}
