/*
 * Launches the about screen under Robolectric and checks that its version label shows the exact
 * text in the assertion.
 */
package com.wo.miclib.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.wo.voice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsTheVersion() {
		// setup() runs create, start and resume, so the layout is inflated before the view lookup.
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView version = activity.findViewById(R.id.text_version);
		assertEquals("Version: 3.4", version.getText().toString());
	}
}
