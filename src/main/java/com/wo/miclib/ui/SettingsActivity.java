/*
 * Edits the voice settings on a preference screen: onCreate loads the preference layout, fills the
 * transport and audio source lists and registers this class as change listener. onPreferenceChange
 * parses each change into the shared Settings object, then updateSummaries reads Settings back
 * into every widget and summary, so the widgets mirror Settings.
 */
package com.wo.miclib.ui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.Log;

import com.wo.miclib.StringIds;
import com.wo.miclib.XmlIds;
import com.wo.voice.Settings;

public class SettingsActivity extends PreferenceActivity  implements Preference.OnPreferenceChangeListener {
	private Settings settings;
	private ListPreference transportPref;
	private EditTextPreference controlPortPref;
	private EditTextPreference mediaPortPref;
	private ListPreference audioSourcePref;
	
	/**
	 * The position of a name here is the stored transport number, so the order must match what
	 * getTransportMode() returns (0 to 2).
	 */
	private CharSequence[] transportNames = { "Bluetooth", "USB", "Wifi" };
	// audio sources defined in MediaRecorder.AudioSource
	private CharSequence[] audioSourceNames = { "Default", "Camcorder", "Mic", "Voice call", "Voice communication", "Voice downlink", "Voice uplink", "Voice recognition" };
	/**
	 * Parallel to audioSourceNames: entry j stores audioSourceValues[j], so both arrays must keep
	 * the same order and length.
	 */
	private int[] audioSourceValues = {        0,  5,  1,  4, 7,  3, 2,  6 };
	
	private void updateSummaries(){
		transportPref.setSummary(transportNames[settings.getTransportMode()]);
		transportPref.setValueIndex(settings.getTransportMode());
		
		CharSequence controlport=""+settings.getControlPort();
		controlPortPref.setText(controlport.toString());
		controlPortPref.setSummary(controlport);
		
		CharSequence mediaport=""+settings.getMediaPort();
		mediaPortPref.setText(mediaport.toString());
		mediaPortPref.setSummary(mediaport);
		
		int audiosource=settings.getAudioSource();
		// Falls back to index 0 (Default) when the saved source matches no entry; e.g. saved 7
		// finds j=4 and shows Voice communication.
		int i = 0;
		for(int j=0;j<audioSourceValues.length;j++){
			if (audioSourceValues[j]==audiosource)
				i=j;
		}
		audioSourcePref.setSummary(audioSourceNames[i]);
		audioSourcePref.setValueIndex(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlIds.settings);
		
		settings = Settings.getInstance(this);
		
		transportPref=(ListPreference)findPreference("key_transport");
		transportPref.setEntries(transportNames);
		// Entry values are the names themselves, so onPreferenceChange maps a chosen name back to
		// its index.
		transportPref.setEntryValues(transportNames);
		transportPref.setOnPreferenceChangeListener(this);
		
		// force keyboard to numbers for port preferences		
		controlPortPref=(EditTextPreference)findPreference("key_controlport");
		controlPortPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		controlPortPref.setOnPreferenceChangeListener(this);
		
		mediaPortPref=(EditTextPreference)findPreference("key_mediaport");
		mediaPortPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		mediaPortPref.setOnPreferenceChangeListener(this);	
		
		audioSourcePref=(ListPreference)findPreference("key_audiosource");
		audioSourcePref.setEntries(audioSourceNames);
		// Entry values are the source numbers as decimal strings, which onPreferenceChange parses
		// back to an int.
		CharSequence[] tmpSequences=new CharSequence[audioSourceValues.length];
		for(int i=0;i<audioSourceValues.length;i++){
			tmpSequences[i]=""+audioSourceValues[i];
		}
		audioSourcePref.setEntryValues(tmpSequences);
		audioSourcePref.setOnPreferenceChangeListener(this);	

		// Must run after all four preference fields are assigned, since it dereferences each of
		// them.
		updateSummaries();
		this.setTitle(getText(StringIds.app_name)+" Settings");
	}
		
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		String key=preference.getKey();
		if (key.equals("key_transport")){
			for(int i=0;i<transportNames.length;i++){
				if (value.equals(transportNames[i])){
					settings.setTransportMode(i);
					break;
				}
			}
		}else if (key.equals("key_automute")){
			// The cast requires this preference to deliver a Boolean value.
			settings.setAutoMuteEnabled((Boolean)(value));
		}else if (key.equals("key_controlport")){
			try {
				// The port is read from the edit box rather than from value; an empty or too long
				// entry fails to parse and is rejected.
				String s = controlPortPref.getEditText().getText().toString();
				int port = Integer.parseInt(s, 10);
				settings.setControlPort(port);
			} catch (NumberFormatException ex) {
				Log.e("SettingsActivity", ex.toString());
				return false;
			}
		}else if (key.equals("key_mediaport")){
			try {
				String s = mediaPortPref.getEditText().getText().toString();
				int port = Integer.parseInt(s, 10);
				settings.setMediaPort(port);
			} catch (NumberFormatException ex) {
				Log.e("SettingsActivity", ex.toString());
				return false;
			}			
		}else if (key.equals("key_audiosource")){
			try {
				// The entry values are built from ints in onCreate, so this parse only fails if
				// that list changes.
				int audiosource = Integer.parseInt((String)value);
				settings.setAudioSource(audiosource);
			} catch (NumberFormatException ex) {
				//do nothing
			}			
		}else if (key.equals("key_suppressnoise")){
			settings.setNoiseSuppressionEnabled((Boolean)(value));						
		}

		updateSummaries();
		return true;
	}	
}
