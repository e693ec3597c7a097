package com.wo.voice.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Error response: an error number followed by an optional text.
 */
public class ErrorResp extends Response {
    private int    mErrorNo;
    private String mText;

    public static final int ERROR_UNKNOWN = 1;

    public ErrorResp (int errorNo, String text) {
        mErrorNo =errorNo;
        mText =text;
    } // end ErrorResp, constructor

    @Override
    public void write (DataOutputStream out) throws IOException {
	// Body length counts one error-number byte plus the text bytes in the default charset; a null
	// text gives 1.
	int bodyLength =1;
	if (mText !=null)
	    bodyLength +=mText.getBytes().length;
        this.writeHeader (out, Response.ERR_RESP, bodyLength);
	// Only the low 8 bits of the error number are sent.
	out.write (mErrorNo);
	if (mText !=null) {
	    out.write (mText.getBytes());
	}
    } // end write (DataOutputStream), method
} // end ErrorResp
