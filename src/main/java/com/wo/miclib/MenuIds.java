package com.wo.miclib;

import com.wo.voice.R;

/**
 * The older main screen's options menu.
 */
public final class MenuIds {
	public static final int main_activity_actions = R.menu.main_activity_actions;
}
