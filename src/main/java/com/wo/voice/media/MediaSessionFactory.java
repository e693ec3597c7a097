/*
 * Picks the media session class matching a protocol version and passes it the channel, settings
 * and audio parameters.
 */
package com.wo.voice.media;

import com.wo.voice.Settings;
import com.wo.voice.message.Message;
import com.wo.voice.transport.MediaChannel;

public class MediaSessionFactory {
	
	public static MediaSession getMediaSession(int protocolVersion, MediaChannel channel, Settings settings, 
			int samplingRate, int duration, int codec) {
		MediaSession ms = null;
		// Any version other than the three listed leaves the result null, so callers must check
		// it.
		switch(protocolVersion) {
		case Message.PROTOCOL_VERSION_2:
			ms = new MediaSessionProtocolV2(channel, settings, samplingRate, duration, codec);
			break;
		case Message.PROTOCOL_VERSION_3:
			ms = new MediaSessionProtocolV3(channel, settings, samplingRate, duration, codec);
			break;
		case Message.PROTOCOL_VERSION_4:
			ms = new MediaSessionProtocolV4(channel, settings, samplingRate, duration, codec);
			break;
		}
		return ms;
	}
}
