/*
 * Controls one outgoing audio stream: start, stop, query and mute it.
 */
package com.wo.voice.media;

public interface MediaSession {
	
	void setMuted(boolean muted);
	void startStreaming();
	void stopStreaming();
	boolean isStreaming();
}
