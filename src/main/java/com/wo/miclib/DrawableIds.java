package com.wo.miclib;

import com.wo.voice.R;

/**
 * The drawables of the older service.
 */
public final class DrawableIds {
	public static final int ic_persistent = R.drawable.ic_persistent;
}
