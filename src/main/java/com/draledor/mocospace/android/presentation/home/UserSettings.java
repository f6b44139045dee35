/*
 * Shows the user preference screen, stored in a private shared-preferences file named by a string
 * resource, and keeps the master "All notifications" checkbox consistent with its IM and
 * inbox-message sub-options through one change listener shared by all three checkboxes.
 */
package com.draledor.mocospace.android.presentation.home;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.draledor.mocospace.android.R;

public class UserSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode and file name must be set before the XML is loaded, so the preferences read from
		// and save to that file.
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		getPreferenceManager().setSharedPreferencesName(getString(R.string.preferences_name));
		this.addPreferencesFromResource(R.xml.user_preferences);

		final CheckBoxPreference notificationsEnabledPref =
				(CheckBoxPreference) findPreference(getString(R.string.allNotificationsPrefKey));
		final CheckBoxPreference imEnabledPref =
				(CheckBoxPreference) findPreference(getString(R.string.notificationsIMEnabledPrefKey));
		final CheckBoxPreference inboxMsgEnabledPref =
				(CheckBoxPreference) findPreference(getString(R.string.notificationsMsgEnabledPrefKey));

		// Tells the three checkboxes apart by key; the final else branch is the inbox-message
		// checkbox.
		Preference.OnPreferenceChangeListener onPrefChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// if "All notifications" is being turned on while both subpreferences are off, turn both on
				if (notificationsEnabledPref.getKey().equals(preference.getKey())) {
					if (Boolean.TRUE.equals(newValue)) {
						if (!imEnabledPref.isChecked() && !inboxMsgEnabledPref.isChecked()) {
							imEnabledPref.setChecked(true);
							inboxMsgEnabledPref.setChecked(true);
						}
					}
				} else if (imEnabledPref.getKey().equals(preference.getKey())) {
					// Example: IM on, inbox off, user unchecks IM, so the master is unchecked as
					// well.
					if (Boolean.FALSE.equals(newValue) && !inboxMsgEnabledPref.isChecked()) {
						notificationsEnabledPref.setChecked(false);
					}
				} else {
					if (Boolean.FALSE.equals(newValue) && !imEnabledPref.isChecked()) {
						notificationsEnabledPref.setChecked(false);
					}
				}
				// Returning true lets the user's own change be saved.
				return true;
			}
		};

		notificationsEnabledPref.setOnPreferenceChangeListener(onPrefChangeListener);
		imEnabledPref.setOnPreferenceChangeListener(onPrefChangeListener);
		inboxMsgEnabledPref.setOnPreferenceChangeListener(onPrefChangeListener);
	}

}
