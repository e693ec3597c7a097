package com.wo.miclib;

import com.wo.voice.R;

/**
 * The preference screen of the settings screen.
 */
public final class XmlIds {
	public static final int settings = R.xml.settings;
}
