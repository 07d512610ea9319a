/*
 * Settings screen that puts PodcastPreferencesFragment under a toolbar with an up button, plus a
 * static reader for the default play mode stored in the default shared preferences.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected  Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// A new fragment replaces the container's content on every onCreate, including after
		// recreation.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			setSupportActionBar(this.toolbar);
		}

		// Can be null when no toolbar is found and the theme provides no action bar; setup is then
		// skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen instead of navigating to a parent activity.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// AdsManager is told each time this screen stops.
		AdsManager.onStop(this);
	}

	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// Uses the same key as the fragment's list preference; a missing value yields STREAM,
			// and a stored name that matches no PlayMode constant makes valueOf throw
			// IllegalArgumentException.
			String playModeString = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(playModeString);
		}
		return playMode;
	}
}
