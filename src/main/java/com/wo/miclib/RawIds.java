package com.wo.miclib;

import com.wo.voice.R;

/**
 * The raw resources of the older help screen.
 */
public final class RawIds {
	public static final int helpfile = R.raw.helpfile;
}
