package com.wo.miclib;

import android.os.Binder;

/**
 * What the main screen calls on the bound VoiceService.
 */
class ServiceBinder extends Binder {
	private final VoiceService service;

	ServiceBinder(VoiceService service) {
		this.service = service;
	}

	void start(int transportType, int port, int sampleRate) {
		service.start(transportType, port, sampleRate);
	}

	void stop() {
		service.stopTransport(service.transportType);
	}

	int getState() {
		return service.state;
	}

	void setMuted(boolean muted) {
		if (service.streamer != null)
			service.streamer.setMuted(muted);
	}

	// Not muted while there is no streamer.
	boolean isMuted() {
		return service.streamer != null && service.streamer.isMuted();
	}
}
