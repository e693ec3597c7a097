package com.wo.miclib;

import com.wo.voice.R;

/**
 * The layouts of the older screens.
 */
public final class LayoutIds {
	public static final int main = R.layout.miclib_main;
	public static final int about = R.layout.about;
	public static final int help_view = R.layout.help_view;
}
