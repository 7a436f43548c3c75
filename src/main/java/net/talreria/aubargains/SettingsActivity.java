/*
 * Shows the app's preference screen and keeps the summaries and side effects of three preferences
 * in step with their values. onCreate loads the preference XML and registers this activity as the
 * change listener on the auto-refresh checkbox, the timer list and the filter text. showSettings
 * then fills their summaries from SharedPreferences. Later edits arrive in onPreferenceChange,
 * which starts or stops AutoSyncService for the checkbox and refreshes the summary for the other
 * two. Interval summaries come from two resource arrays matched by index.
 */
package net.talreria.aubargains;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	CheckBoxPreference autosync;
	ListPreference lpTimer;
	SharedPreferences sp;
	AlertDialog helpDialog;
	Button rate;
	View helpView;
	TextView tv_about;
	EditTextPreference etpFilter;
	Preference cloud_screen;
	public static final String PKG_NAME = "net.talreria.aubargains";
	/**
	 * Prefix of the store page address; showHelp appends PKG_NAME to it.
	 */
	public static final String MARKET_LINK = "https://market.android.com/details?id=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Each key must name a preference of the cast type in R.xml.preferences.
		autosync = (CheckBoxPreference) findPreference("auto_refresh");
		autosync.setOnPreferenceChangeListener(this);
		lpTimer = (ListPreference) findPreference("timer_interval");
		lpTimer.setOnPreferenceChangeListener(this);
		etpFilter = (EditTextPreference) findPreference("filter");
		etpFilter.setOnPreferenceChangeListener(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// sp must be set before showSettings, which reads the stored values from it.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		showSettings();

	}

	/**
	 * Finds disp in timer_value and shows the entry at the same index of cancel_timer, so the two
	 * arrays must be parallel; e.g. if "60" is at index 2, the summary becomes cancel_timer[2].
	 * With no match the summary is left unchanged.
	 */
	private void setIntervalDisplay(String disp) {
		String values[] = getResources().getStringArray(R.array.timer_value);
		String summaries[] = getResources().getStringArray(R.array.cancel_timer);
		int arraySize = values.length;
		for (int i = 0; i < arraySize; i++) {
			String value = values[i];

			if (value.equalsIgnoreCase(disp)) {

				lpTimer.setSummary(summaries[i]);
				break;
			}
		}
	}

	private void showSettings() {
		String filter = sp.getString("filter", "");
		// An empty stored filter shows the R.string.empty text instead of a blank summary.
		if (filter.length() > 0)
			etpFilter.setSummary(filter);
		else
			etpFilter.setSummary(getString(R.string.empty));

		// Falls back to "60" when no interval has been stored yet; the loop below repeats the
		// lookup in setIntervalDisplay.
		String interval = sp.getString("timer_interval", "60");

		String values[] = getResources().getStringArray(R.array.timer_value);
		String summaries[] = getResources().getStringArray(R.array.cancel_timer);
		int arraySize = values.length;
		for (int i = 0; i < arraySize; i++) {
			String value = values[i];

			if (value.equalsIgnoreCase(interval)) {

				lpTimer.setSummary(summaries[i]);
				break;
			}
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int menuId = item.getItemId();

		switch (menuId) {

		// The up arrow enabled in onCreate just closes this screen.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:

			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Opens the store page for this package in whichever app handles ACTION_VIEW.
	 */
	public void showHelp() {

		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK
				+ PKG_NAME)));

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the new value be saved; keys not handled below return false, so
		// their changes are rejected.
		boolean ret = false;
		if (preference.getKey().equalsIgnoreCase("auto_refresh")) {
			Boolean auto = (Boolean) newValue;
			// Both branches send an intent to AutoSyncService that differs only in its action, and
			// the service acts on that action.
			if (auto) {
				Intent launchIntent = new Intent(this, AutoSyncService.class);
				launchIntent.setAction(AutoSyncService.LAUNCH_SERVICE);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(launchIntent);
			} else {
				Intent launchIntent = new Intent(this, AutoSyncService.class);
				launchIntent.setAction(AutoSyncService.STOP_SERVICE);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(launchIntent);
			}
			ret = true;

		} else if (preference.getKey().equalsIgnoreCase("timer_interval")) {

			String interval = (String) newValue;
			setIntervalDisplay(interval);
			ret = true;
		} else if (preference.getKey().equalsIgnoreCase("filter")) {

			// The summary is taken from newValue because the preference has not stored the new
			// value yet when this listener runs.
			String filter = (String) newValue;
			etpFilter.setSummary(filter);
			ret = true;
		}

		return ret;
	}
}
