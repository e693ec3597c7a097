/*
 * Shows the help screen: it reads the whole raw help resource line by line into one string, parses
 * that as HTML and sets the result on a text view.
 */
package com.wo.miclib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.wo.miclib.LayoutIds;
import com.wo.miclib.RawIds;
import com.wo.miclib.ViewIds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.help_view);
        InputStream inputStream = getResources().openRawResource(RawIds.helpfile);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String s="";
        String line="";
        try {
			line=in.readLine();
			while (line!=null){
				// readLine drops line breaks, so a word ending one line runs into the first word
				// of the next unless the file has a space there.
				s=s+line;
				line=in.readLine();
			}
		} catch (IOException e) {
			// do nothing
		} finally {
			// Closing the reader also closes the resource stream; after a read error, whatever was
			// read so far is still shown.
			try {
				in.close();
			} catch (IOException e) {
				// do nothing
			}
		}
		((TextView)findViewById(ViewIds.tv_help)).setText(Html.fromHtml(s));
    }
}
