package com.wo.voice.transport;

/**
 * Hears what a listening transport accepts. Both calls come from the transport's accept thread.
 */
public interface TransportListener {
	/**
	 * A client has connected; the listener owns the channel from now on.
	 */
	void onConnecting(SignalChannel controlLayer);

	/**
	 * Accepting failed while the transport was listening.
	 */
	void onTransportFailure();
}
