package com.seltelio.urplay.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.seltelio.urplay.R;

/**
 * The player, the highest stream bandwidth and hardware acceleration, kept in the default shared
 * preferences. MainActivity hands them to CustomWeb each time it resumes.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
