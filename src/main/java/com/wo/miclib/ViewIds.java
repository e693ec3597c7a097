package com.wo.miclib;

import com.wo.voice.R;

/**
 * The view and menu item ids that the older screens look up.
 */
public final class ViewIds {
	public static final int mainLayout = R.id.mainLayout;
	public static final int panel_info = R.id.panel_info;
	public static final int cb_mute = R.id.cb_mute;
	public static final int sb_volume = R.id.sb_volume;
	public static final int action_start = R.id.action_start;
	public static final int action_settings = R.id.action_settings;
	public static final int action_about = R.id.action_about;
	public static final int text_version = R.id.text_version;
	public static final int tv_help = R.id.tv_help;
}
