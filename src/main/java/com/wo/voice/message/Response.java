package com.wo.voice.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for all responses. Contains some common stuff.
 */
public abstract class Response extends Message {
    /**
     * Response ids reuse the request id numbers. ERR_RESP takes 0, the value requests use for
     * unknown.
     */
    public static final int ERR_RESP  = 0;
    public static final int PREPARE_RESP = 1;
    public static final int START_RESP = 2;
    public static final int STOP_RESP = 3;
    public static final int POLL_RESP = 10;

    public static final int V2_CHECK_VERSION_RESP   = 101;
    public static final int V2_SET_CODEC_RESP       = 102;
    public static final int V2_START_RESP           = 103;
    public static final int V2_STOP_RESP            = 104;
    public static final int V2_POLL_RESP            = 105;

    /**
     * Legacy results use 1 for OK, while V2 results use 0 for success, so the two sets must not be
     * mixed.
     */
    public static final int RESULT_FAIL             = 0;
    public static final int RESULT_OK               = 1;

    public static final int V2_RESULT_SUCCESS               = 0;
    public static final int V2_RESULT_PROTOCOL_NOT_SUPPORTED= 10;
    public static final int V2_RESULT_CODEC_NOT_SUPPORTED   = 12;
    public static final int V2_RESULT_RATE_NOT_SUPPORTED    = 13;
    public static final int V2_RESULT_FAIL_TO_START         = 14;

    /**
     * Writes this response to the output stream.
     * 
     * @param out the instance of an {@see OutputStream} to use
     * @throws IOException on write failure
     */
    public abstract void write( DataOutputStream out ) throws IOException;

    /**
     * Writes header to the body output stream.
     *
     * @param id Type id of the response to be written as header.
     * @param len Length of the body, i.e. the length of the 'body' part of a response.
     * @throws IOException on write failure
     */
    protected void writeHeader(DataOutputStream out, int id, int len) throws IOException {
        // The 5-byte header is the id's low 8 bits and a 4-byte big-endian length, which must
        // equal what write() emits after it.
        out.write (id);
        out.writeInt (len);
    }

    /**
     * Writes a certain number of bytes from a {@see byte[]} buffer to a {@see OutpuStream}.
     * 
     * @param out output stream to user
     * @param arr buffer containing data
     * @param off offset in the buffer
     * @param len number of bytes to write
     * @throws IOException on write failure 
     */
    protected void writeArray (DataOutputStream out, byte[] arr, int off, int len) throws IOException {
        // write data a chunk at a time
        int remaining = len;
        // Writes at most 10000 bytes per call. With off=5 and len=25000, writes start at 5, 10005,
        // then 20005. A len of 0 or less writes nothing.
        while (remaining > 0) {
            int write = Math.min( remaining, 10000 );
            out.write( arr, (off+len)-remaining, write );
            remaining -= write;
        }
    }

}
