/*
 * Shows the about screen, with a window title made of the about action name and the app name, and
 * a text view with a version label and number.
 */
package com.wo.miclib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.wo.miclib.LayoutIds;
import com.wo.miclib.StringIds;
import com.wo.miclib.ViewIds;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.about);

		this.setTitle(getText(StringIds.action_name_about)+" "+getText(StringIds.app_name));
		TextView tvVersion=(TextView)findViewById(ViewIds.text_version);
		// The version number is a literal in this line, so it has to be edited by hand to change
		// it.
		tvVersion.setText(getText(StringIds.name_version)+": 3.4");
	}
}
