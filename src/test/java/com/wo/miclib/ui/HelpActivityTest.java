/*
 * Launches the help screen under Robolectric and checks the help text view by its opening words
 * and one instruction inside it.
 */
package com.wo.miclib.ui;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.wo.voice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Test
	public void showsTheHelpFile() {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The whole help text is passed as the assertion message, so a failure prints what was
		// actually shown.
		String help = ((TextView) activity.findViewById(R.id.tv_help)).getText().toString();
		assertTrue(help, help.startsWith("Using the phone as a PC microphone"));
		assertTrue(help, help.contains("Pick Start from the menu"));
	}
}
