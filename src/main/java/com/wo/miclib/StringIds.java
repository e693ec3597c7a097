/*
 * Copies string resource ids from com.wo.voice.R into constants of the same names, for the older
 * screens in this package to read without naming that R class.
 */
package com.wo.miclib;

import com.wo.voice.R;

/**
 * The string resources that the older screens name.
 */
public final class StringIds {
	public static final int app_name = R.string.app_name;
	public static final int action_name_start = R.string.action_name_start;
	public static final int action_name_stop = R.string.action_name_stop;
	public static final int action_name_about = R.string.action_name_about;
	public static final int name_version = R.string.name_version;
	/**
	 * Four state names, next to the service's four states that the screens show: stopped,
	 * starting, started and connected.
	 */
	public static final int state_name_connected = R.string.state_name_connected;
	public static final int state_name_started = R.string.state_name_started;
	public static final int state_name_stopped = R.string.state_name_stopped;
	public static final int state_name_starting = R.string.state_name_starting;
	/**
	 * One name for each of the three transports: Bluetooth, Wi-Fi and USB.
	 */
	public static final int transport_name_bluetooth = R.string.transport_name_bluetooth;
	public static final int transport_name_wifi = R.string.transport_name_wifi;
	public static final int transport_name_usb = R.string.transport_name_usb;
	/**
	 * Error texts: two for Bluetooth, two for Wi-Fi, one for USB, then a licence text and a
	 * general one; error_text_wifi_off is the alert the screen shows when Wi-Fi is off at start.
	 */
	public static final int error_text_bluetooth_off = R.string.error_text_bluetooth_off;
	public static final int error_text_bluetooth_cannot_open = R.string.error_text_bluetooth_cannot_open;
	public static final int error_text_wifi_off = R.string.error_text_wifi_off;
	public static final int error_text_wifi_cannot_open = R.string.error_text_wifi_cannot_open;
	public static final int error_text_usb_cannot_open = R.string.error_text_usb_cannot_open;
	public static final int error_text_no_license = R.string.error_text_no_license;
	public static final int error_text_error = R.string.error_text_error;
}
