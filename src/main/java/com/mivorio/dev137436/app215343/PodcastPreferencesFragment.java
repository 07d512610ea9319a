package com.mivorio.dev137436.app215343;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		// Must run after super.onCreate, otherwise it throws.
		if (this.a_4 != null) {
			PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c_3);
			android.support.v7.preference.PreferenceManager manager = this.a_4;
			int changed;
			// The screen is replaced only when it differs, and the old one gets l() first.
			if (screen != manager.c_3) {
				if (manager.c_3 != null) {
					manager.c_3.l();
				}
				manager.c_3 = screen;
				changed = 1;
			} else {
				changed = 0;
			}
			if (changed != 0 && screen != null) {
				b = true;
				if (c_3) {
					// Message 1 is posted only if none is pending, so repeated changes queue one.
					if (!e.hasMessages(1)) {
						e.obtainMessage(1).sendToTarget();
					}
				}
			}
			// DEFAULT_PLAY_MODE must exist in the inflated screen; onResume uses this field
			// without a null check.
			this.playModePreference = (ListPreference) this.a_4.c_3.findPreference("DEFAULT_PLAY_MODE");

		} else {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Unregistered here and registered in onResume, so changes are handled only while the
			// screen is in front.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference pref = findPreference(key);
		// findPreference gives null for keys not on this screen; the instanceof check skips those
		// and non-list preferences.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
