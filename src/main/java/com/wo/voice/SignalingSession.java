/*
 * Runs one control connection with a voice client. startSession spawns a thread that parses
 * requests from the signal channel, routes each one by ID to the legacy or version-2 handler, and
 * writes back any non-null response. The handlers record the negotiated codec, sample rate,
 * protocol version and media port in shared fields. A start request then uses those fields to open
 * a media channel and a media session. While streaming, a timer checks every five seconds that a
 * poll has arrived since the previous check, and aborts the session if none has. The state moves
 * from INIT to COMMANDING to STOPPED under this object's lock, so startSession launches at most
 * one thread, and only the first of stopSession or abort to see COMMANDING tears the session down.
 */
package com.wo.voice;

import android.util.Log;

import com.wo.voice.lib.audio.OpusEncoder;
import com.wo.voice.lib.audio.VoiceEncoder;
import com.wo.voice.media.MediaSession;
import com.wo.voice.media.MediaSessionFactory;
import com.wo.voice.message.ErrorResp;
import com.wo.voice.message.Message;
import com.wo.voice.message.Request;
import com.wo.voice.message.Response;
import com.wo.voice.message.UnknownReq;
import com.wo.voice.message.legacy.PollReq;
import com.wo.voice.message.legacy.PrepareReq;
import com.wo.voice.message.legacy.PrepareResp;
import com.wo.voice.message.legacy.StartReq;
import com.wo.voice.message.legacy.StartResp;
import com.wo.voice.message.legacy.StopReq;
import com.wo.voice.message.legacy.StopResp;
import com.wo.voice.message.v2.V2CheckVersionReq;
import com.wo.voice.message.v2.V2CheckVersionResp;
import com.wo.voice.message.v2.V2PollReq;
import com.wo.voice.message.v2.V2SetCodecReq;
import com.wo.voice.message.v2.V2SetCodecResp;
import com.wo.voice.message.v2.V2StartReq;
import com.wo.voice.message.v2.V2StartResp;
import com.wo.voice.message.v2.V2StopReq;
import com.wo.voice.message.v2.V2StopResp;
import com.wo.voice.transport.MediaChannel;
import com.wo.voice.transport.SignalChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SignalingSession {
    
    /**
     * Used both as the delay before the first heartbeat check and as the period between checks.
     */
    private static final int INTERVAL_OF_POLL_IN_MS = 5000;
    /**
     * Frame length handed to the media session and to OpusEncoder.
     */
    private static final int FRAME_DURATION_IN_MS = 20;
    
    public static final int STATE_INIT = 0;
    public static final int STATE_COMMANDING = 1;
    public static final int STATE_STOPPED = 3;
    private int mState;

    public interface SessionListener {
        void onAborted();
    }
    private SessionListener mListener;

    private SignalChannel mSignalChannel;

    private static final String TAG = "SignalingSession";
    private static final boolean D = false;

    private Thread mSignallingThread;
    /**
     * A legacy client never sends check-version, so its media session is built with this default.
     */
    private int mProtocolVersion = Message.PROTOCOL_VERSION_2;
    private int mSamplingRate;
    
    private int mCodec;

    private LegacyMessageHandler messageHandlerV1;
    private MessageHandlerV2 messageHandlerV2;
    
    private MediaSession mediaSession;
    
    private boolean mStreaming;
    private Timer mPollTimer;
    /**
     * Set by polls on the signaling thread and cleared by the timer thread; volatile so each
     * thread sees the other's writes.
     */
    private volatile boolean mHeartIsBeating;
    
    private UserData mUserData;
    private Settings mSettings;

    private boolean mMuted;
    
    private int mMediaPort;

    public SignalingSession(SessionListener listener, SignalChannel transport,
            int audioInputSource, Settings settings) {
        mListener = listener;
        mSignalChannel = transport;
        mState = STATE_INIT;
        messageHandlerV1 = new LegacyMessageHandler();
        messageHandlerV2 = new MessageHandlerV2();
        
        mUserData = new UserData();
        
        mSettings = settings;

        mPollTimer = null;
        mHeartIsBeating = false;
        mStreaming = false;
        // The port from settings is only the starting value; a version-2 set-codec request
        // replaces it for this session.
        mMediaPort = settings.getMediaPort();
    }

    public int getState() {
        return mState;
    }

    public void startSession() {
        
        // The check and the state change happen under the lock, so two concurrent callers cannot
        // both start a signaling thread.
        synchronized (this) {
            if (mState != STATE_INIT) {
                return;
            }
            mState = STATE_COMMANDING;
        }
        mSignallingThread = new SignalingThread();
        mSignallingThread.start();
    }
    
    public void stopSession() {
        synchronized (this) {
            if (mState != STATE_COMMANDING) {
                Log.e(TAG, "We need to do nothing as the state is " + mState);
                return;
            }
            mState = STATE_STOPPED;
        }
        // Streaming stops before the channel closes. join then waits for the signaling thread,
        // whose loop rechecks the state only after each parsed request.
        if (mStreaming) {
            stopStreaming();
        }
        try {
            mSignalChannel.close();
        } catch (IOException e) {
            // do nothing
        }
        try {
            mSignallingThread.join();
        } catch (InterruptedException e) {
            // do nothing
        }
    }
    
    /**
     * Runs on the signaling thread after an I/O failure, or on the timer thread after a missed
     * poll. Unlike stopSession it does not join, because it may be running on the signaling thread
     * itself. It reports the end through the listener instead.
     */
    private void abort() {
        synchronized (this) {
            if (mState != STATE_COMMANDING) {
                Log.e(TAG, "We need to do nothing as the state is " + mState);
                return;
            }
            mState = STATE_STOPPED;
        }
        if (mStreaming) {
            stopStreaming();
        }
        try {
            mSignalChannel.close();
        } catch (IOException e) {
            // do nothing
        }
        
        mListener.onAborted();
    }
    
    /**
     * Returns false with no changes when the session is no longer commanding or the media channel
     * cannot be opened. Returns true at once if a stream is already running. Otherwise it builds
     * the session from the negotiated version, rate, codec and port.
     */
    private synchronized boolean startStreaming() {

        if (mState != STATE_COMMANDING) {
            return false;
        }

        if (mStreaming) {
            return true;
        }

        try {
            MediaChannel mediaChannel = mSignalChannel.getMediaChannel(mMediaPort);
            mediaSession = MediaSessionFactory.getMediaSession(mProtocolVersion, mediaChannel,
                    mSettings, mSamplingRate, FRAME_DURATION_IN_MS, mCodec);
        } catch (IOException e) {
            return false;
        }

        mStreaming = true;

        mediaSession.setMuted(mMuted);
        mediaSession.startStreaming();
        
        // Each streaming run gets a fresh Timer, because a cancelled java.util.Timer cannot be
        // scheduled again.
        mPollTimer = new Timer();
        mPollTimer.schedule(new PollTask(), INTERVAL_OF_POLL_IN_MS, INTERVAL_OF_POLL_IN_MS);
        
        return true;
    }
    
    private synchronized void stopStreaming() {

        if (mStreaming) {
            mediaSession.stopStreaming();
            // Cancelling the timer ends the heartbeat checks, so a client that has stopped
            // streaming is not aborted for missing polls.
            mPollTimer.cancel();
            mStreaming = false;
        }
    }

    /**
     * The choice is remembered even when not streaming, and startStreaming applies it to the next
     * media session it creates.
     */
    public void setMuted(boolean muted) {
        mMuted = muted;
        if (mStreaming) {
            mediaSession.setMuted(muted);
        }
    }

    /**
     * Maps a rate index to Hz by array position: position 0 gives 8000, 1 gives 16000 and 2 gives
     * 48000.
     */
    private int getSamplingRate(int rateBits) {
        int samplingRate[] = {8000, 16000, 48000};
        if (rateBits > Request.SAMPLE_RATE_48K_INDEX)
            rateBits = Request.SAMPLE_RATE_8K_INDEX; // fix the rate to 8k for safety
        return samplingRate[rateBits];
    }
    
    private Response handleRequest(Request req) {
        Response res = null;
        
        // Dispatch is by message ID only. Each handler then casts the request to the concrete type
        // for that ID, and any unlisted ID is handled as an UnknownReq.
        switch (req.getID()) {
        /* legacy messages: prepare, start, stop, poll */
        case Request.PREPARE_REQ:
        case Request.START_REQ:
        case Request.STOP_REQ:
        case Request.POLL_REQ:
            res = messageHandlerV1.handleRequest(req);
            break;
        /* v2 messages: check version, set codec, start, stop, poll */
        case Request.V2_CHECK_VERSION_REQ:
        case Request.V2_SET_CODEC_REQ:
        case Request.V2_START_REQ:
        case Request.V2_STOP_REQ:
        case Request.V2_POLL_REQ:
            res = messageHandlerV2.handleRequest(req);
            break;
        default:
            res = handleUnknownReq((UnknownReq)req);
            break;
        }
        
        return res;
    }

    /* handler for unknown messages */
    private ErrorResp handleUnknownReq(UnknownReq req) {
        return new ErrorResp(ErrorResp.ERROR_UNKNOWN, req.getHint());
    }

    private VoiceEncoder getEncoder(int codec) {
        VoiceEncoder encoder = null;
        
        switch (codec) {
        case Request.CODEC_OPUS:
            encoder = new OpusEncoder(mSamplingRate, 1, FRAME_DURATION_IN_MS);
            break;
        default:
            Log.e(TAG, "unrecognized codec: " + mCodec);
        }
        return encoder;
    }
    
    abstract class MessageHandler {
        public abstract Response handleRequest(Request req);
    }
    
    class LegacyMessageHandler extends MessageHandler {
        
        LegacyMessageHandler() {
        }

        @Override
        public Response handleRequest(Request req) {
            Response res = null;
            
            switch (req.getID()) {
            case Request.PREPARE_REQ:
                res = handlePrepareReq((PrepareReq)req);
                break;
            case Request.START_REQ:
                res = handleStartReq((StartReq)req);
                break;
            case Request.STOP_REQ:
                res = handleStopReq((StopReq)req);
                break;
            case Request.POLL_REQ:
                res = handlePollReq((PollReq)req);
                break;
            default:
                //do nothing;
                break;
            }
            
            return res;
        }

        private PrepareResp handlePrepareReq(PrepareReq req) {
            // Packs major and minor into one number for range checks. Version 2.8 gives 0x0208 and
            // takes the Speex branch, while 2.9 gives 0x0209 and gets Opus at the 16k rate.
            int version = (req.getVerMajor() << 8) | req.getVerMinor();
            int rateBits = Request.SAMPLE_RATE_16K_INDEX;
            
            // Older clients are still answered with GSM or Speex, but handleStartReq accepts only
            // Opus, so their start requests get a fail result.
            if (version <= 0x0205) {
                rateBits = Request.SAMPLE_RATE_8K_INDEX;
                mCodec = Request.CODEC_GSM0610;
            } else if (version <= 0x0208) {
                rateBits = Request.SAMPLE_RATE_16K_INDEX;
                mCodec = Request.CODEC_SPEEX;
            } else {
                rateBits = Request.SAMPLE_RATE_16K_INDEX;
                mCodec = Request.CODEC_OPUS;
            }
            mSamplingRate = getSamplingRate(rateBits);
            return new PrepareResp(2, 9, mCodec, rateBits);
        }

        private StartResp handleStartReq(StartReq req) {
            int result = Response.RESULT_FAIL;
            // A start while already streaming is reported here as a failure, whereas
            // startStreaming by itself would return true.
            if (mStreaming) {
                Log.e(TAG, "Failed to start streaming. It's already running.");
                return new StartResp(result);
            }
            if (mCodec != Request.CODEC_OPUS) {
                Log.e(TAG, "Invalid codec: " + mCodec);
                return new StartResp(result);
            }
            boolean succeeded = startStreaming();
            if (succeeded) {
                result = Response.RESULT_OK;
            }
            return new StartResp(result);
        }

        private StopResp handleStopReq(StopReq req) {
            stopStreaming();
            return new StopResp(Response.RESULT_OK);
        }

        private Response handlePollReq(PollReq req) {
            // A poll only marks the heartbeat; the null return tells the signaling thread to send
            // no reply.
            resetPollTimer();
            return null;
        }
    }

    class MessageHandlerV2 extends MessageHandler {

        MessageHandlerV2() {
        }

        @Override
        public Response handleRequest(Request req) {
            Response res = null;

            switch (req.getID()) {
            case Request.V2_CHECK_VERSION_REQ:
                res = handleCheckVersionReq((V2CheckVersionReq)req);
                break;
            case Request.V2_SET_CODEC_REQ:
                res = handleSetCodecReq((V2SetCodecReq)req);
                break;
            case Request.V2_START_REQ:
                res = handleStartReq((V2StartReq)req);
                break;
            case Request.V2_STOP_REQ:
                res = handleStopReq((V2StopReq)req);
                break;
            case Request.V2_POLL_REQ:
                res = handlePollReq((V2PollReq)req);
                break;
            default:
                res = new ErrorResp(ErrorResp.ERROR_UNKNOWN, "");
                break;
            }

            return res;
        }

        private Response handleCheckVersionReq(V2CheckVersionReq req) {
            // The version is stored even when it is too old, and the reply always advertises
            // protocol version 4, whatever the client sent.
            mProtocolVersion = req.getProtocolVersion();
            int result = Response.V2_RESULT_SUCCESS;
            if (mProtocolVersion < Message.PROTOCOL_VERSION_2) {
                // version mismatch
                result = Response.V2_RESULT_PROTOCOL_NOT_SUPPORTED;
            }
            
            mUserData.setClientVersion(req.getClientVersion());
            mUserData.setClientOsType(req.getOsType());
            mUserData.setClientOsVersion(req.getOsVersion());
            
            return new V2CheckVersionResp(result, Message.PROTOCOL_VERSION_4);
        }

        private Response handleSetCodecReq(V2SetCodecReq req) {
            // The codec is set before the rate is checked. A request with an unsupported rate
            // therefore still leaves Opus chosen, but keeps the previous sampling rate and media
            // port.
            if (req.getAlgorithm() != Request.CODEC_OPUS) {
                // unsupported codec
                return new V2SetCodecResp(Response.V2_RESULT_CODEC_NOT_SUPPORTED);
            }
            mCodec = Request.CODEC_OPUS;
            int rateBits = req.getRate();
            if (rateBits != Request.SAMPLE_RATE_8K_INDEX && rateBits != Request.SAMPLE_RATE_16K_INDEX
                    && rateBits != Request.SAMPLE_RATE_48K_INDEX) {
                // unsupported sampling rate
                return new V2SetCodecResp(Response.V2_RESULT_RATE_NOT_SUPPORTED);
            }
            mSamplingRate = getSamplingRate(rateBits);
            
            // This port overrides the settings port for every later streaming run in this session.
            mMediaPort = req.getUdpPort();
            
            return new V2SetCodecResp(Response.V2_RESULT_SUCCESS);
        }

        private Response handleStartReq(V2StartReq req) {
            // Unlike the legacy start there is no codec check here, and a stream that is already
            // running counts as success.
            boolean succeeded = startStreaming();
            int result = Response.V2_RESULT_SUCCESS;
            if (!succeeded) {
                // failed to start
                result = Response.V2_RESULT_FAIL_TO_START;
            }
            return new V2StartResp(result);
        }

        private Response handleStopReq(V2StopReq req) {
            if (mStreaming) {
                stopStreaming();
            }
            return new V2StopResp(Response.V2_RESULT_SUCCESS);
        }

        private Response handlePollReq(V2PollReq req) {
            resetPollTimer();
            return null;
        }
    }

    class SignalingThread extends Thread {

        @Override
        public void run() {
            
            DataInputStream dis;
            DataOutputStream dos;

            try {
                dis = new DataInputStream(mSignalChannel.getInputStream());
                dos = new DataOutputStream(mSignalChannel.getOutputStream());
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                abort();
                return;
            }

            try {
                // The loop ends when parse returns null, when the state has left COMMANDING after
                // a request, or on an exception. A null parse ends it without changing the state.
                while (mState == STATE_COMMANDING) {
                    Request req = Request.parse(dis);
                    if (req == null) {
                        break;
                    }
                    Response res = handleRequest(req);
                    if (res != null) {
                        res.write(dos);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "fail to exchange:" + e.getMessage());
                abort();
            }

            // Both streams are closed on every way out of the loop, including after an abort.
            try {
                dis.close();
            } catch (IOException e) {
                // do nothing
            }
            try {
                dos.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
    
    private void resetPollTimer() {
        mHeartIsBeating = true;
    }

    class PollTask extends TimerTask {
	    @Override
	    public void run() {
	        // Each check consumes the flag. For example, if streaming starts at t=0 and a poll
	        // arrives at 3 s, the check at 5 s passes. With no further poll, the check at 10 s
	        // aborts.
	        if (!mHeartIsBeating) {
	            abort();
	        } else {
	            mHeartIsBeating = false;
	        }
	    }
    }
}
