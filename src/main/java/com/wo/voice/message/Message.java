package com.wo.voice.message;

/**
 * Common base for all messages
 */
public class Message {

    /**
     * Protocol version numbers; each fits the one-byte version field of V2CheckVersionReq.
     */
    public static final int PROTOCOL_VERSION_2 		= 2;

    public static final int PROTOCOL_VERSION_3 		= 3;

    public static final int PROTOCOL_VERSION_4		= 4;

}
