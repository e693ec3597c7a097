package com.wo.voice.message;

import com.wo.voice.message.legacy.PollReq;
import com.wo.voice.message.legacy.PrepareReq;
import com.wo.voice.message.legacy.StartReq;
import com.wo.voice.message.legacy.StopReq;
import com.wo.voice.message.v2.V2CheckVersionReq;
import com.wo.voice.message.v2.V2PollReq;
import com.wo.voice.message.v2.V2SetCodecReq;
import com.wo.voice.message.v2.V2StartReq;
import com.wo.voice.message.v2.V2StopReq;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for requests coming from the client.
 */
public abstract class Request extends Message {
    /** Type id for request. */
    public static final int UNKNOWN_REQ = 0;
    /**
     * Legacy request ids use the same numbers as the matching legacy Response ids.
     */
    public static final int PREPARE_REQ = 1;
    public static final int START_REQ   = 2;
    public static final int STOP_REQ    = 3;
    public static final int POLL_REQ    = 10;

    public static final int CODEC_GSM0610   = 0;
    public static final int CODEC_SPEEX     = 1;
    public static final int CODEC_OPUS      = 2;
    public static final int CODEC_RTP  		= 3;
    public static final int CODEC_NULL      = 100;

    /**
     * V2 ids must stay at or below 127 to survive the signed readByte in parse().
     */
    public static final int V2_CHECK_VERSION_REQ    = 101;
    public static final int V2_SET_CODEC_REQ        = 102;
    public static final int V2_START_REQ            = 103;
    public static final int V2_STOP_REQ             = 104;
    public static final int V2_POLL_REQ             = 105;

    public static final int SAMPLE_RATE_8K_INDEX    = 0;
    public static final int SAMPLE_RATE_16K_INDEX   = 1;
    public static final int SAMPLE_RATE_48K_INDEX   = 2;

    /**
     * Returns the id (type) of this request.
     * 
     * @return the id of this request.
     */
    public abstract int getID();

    /**
     * Reads the body of the request.
     * 
     * @param in the data source to read from.
     * @throws IOException if a read failed
     */
    public abstract void read (DataInputStream in) throws IOException;

    /**
     * Returns the body length of the request.
     * 
     * @return the body length.
     */
    public abstract int getLength ();

    /**
     * Parses common header and instantiates appropriate object, if possible.
     * @param in user defined input stream
     * @return parsed object
     * @throws IOException on read failure
     */
    public static Request parse (DataInputStream in) throws IOException {
        // Wire format is one id byte, then each read() takes a 4-byte big-endian body length and
        // the body. Ids 128 to 254 arrive negative and fall to UnknownReq. End of stream throws
        // EOFException here rather than returning null.
        int id = in.readByte ();
        Request req;
        // readByte is signed, so an id byte of 0xFF arrives as -1
        if (id == -1)
            req = null;

        else {
            switch (id) {
                case POLL_REQ:
                    req = new PollReq ();
                    break;
                case STOP_REQ:
                    req = new StopReq ();
                    break;
                case START_REQ:
                    req = new StartReq ();
                    break;
                case PREPARE_REQ:
                    req = new PrepareReq ();
                    break;

                case V2_POLL_REQ:
                    req = new V2PollReq ();
                    break;
                case V2_STOP_REQ:
                    req = new V2StopReq ();
                    break;
                case V2_START_REQ:
                    req = new V2StartReq ();
                    break;
                case V2_SET_CODEC_REQ:
                    req = new V2SetCodecReq ();
                    break;
                case V2_CHECK_VERSION_REQ:
                    req = new V2CheckVersionReq ();
                    break;

                // Unknown ids still read and skip their body so the stream stays aligned on the
                // next header.
                default:
                    req = new UnknownReq ("id=" + id);
                    break;
            }
            // Each read() must consume exactly its own body, or every later message is parsed from
            // the wrong offset.
            req.read (in);
        }
        // Null is returned only for id -1, and the body after that id is left unread.
        return req;
    }

} // end Request, class
