/*
 * Robolectric tests for `SettingsActivity`. They check that summaries reflect saved or default
 * preferences, and that the auto-refresh toggle starts or stops `AutoSyncService`. They also cover
 * the interval and filter dialogs, which save what they show, the up arrow, and the help link.
 * Preferences are clicked by list position: 0 is auto refresh, 1 the interval and 3 the filter.
 */
package net.talreria.aubargains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Clicks the preference at this place in the screen's list. */
	private void click(SettingsActivity activity, int position) {
		// Passes the position both as the index and as the row id, as the screen's list would on a
		// real tap.
		activity.getPreferenceScreen().onItemClick(activity.getListView(), null, position, position);
		// Runs any work the click posted to the main looper before the test checks its effects.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensWithSavedOrDefaultSettings() {
		SettingsActivity activity = open();
		assertEquals("Every hour", activity.lpTimer.getSummary());
		assertEquals("No filter", activity.etpFilter.getSummary());
		// Opening the screen with nothing saved stores the default interval of 60 minutes.
		assertEquals("60", prefs().getString("timer_interval", null));

		prefs().edit().putString("timer_interval", "15").putString("filter", "laptop").commit();
		activity = open();
		assertEquals("Every 15 minutes", activity.lpTimer.getSummary());
		assertEquals("laptop", activity.etpFilter.getSummary());
	}

	@Test
	public void autoRefreshStartsAndStopsTheSync() {
		SettingsActivity activity = open();
		// The first click turns auto refresh on and sends the launch action; the second click
		// turns it off and sends the stop action.
		click(activity, 0);
		Intent launch = shadowOf(activity).getNextStartedService();
		assertEquals(AutoSyncService.LAUNCH_SERVICE, launch.getAction());
		assertEquals(AutoSyncService.class.getName(), launch.getComponent().getClassName());
		assertTrue(prefs().getBoolean("auto_refresh", false));
		click(activity, 0);
		assertEquals(AutoSyncService.STOP_SERVICE, shadowOf(activity).getNextStartedService().getAction());
	}

	@Test
	public void choosingAnIntervalShowsAndSavesIt() {
		SettingsActivity activity = open();
		click(activity, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the interval list is the 30-minute entry, saved as "30".
		shadowOf(dialog.getListView()).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Every 30 minutes", activity.lpTimer.getSummary());
		assertEquals("30", prefs().getString("timer_interval", null));
	}

	@Test
	public void settingAFilterShowsAndSavesIt() {
		SettingsActivity activity = open();
		click(activity, 3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("phone");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("phone", activity.etpFilter.getSummary());
		assertEquals("phone", prefs().getString("filter", null));
	}

	@Test
	public void upArrowClosesTheScreen() {
		SettingsActivity activity = open();
		// `android.R.id.home` is the up arrow; handling it returns true and finishes the activity.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpOpensTheStorePage() {
		SettingsActivity activity = open();
		activity.showHelp();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewed address is the store link followed by the package name.
		assertEquals(Uri.parse(SettingsActivity.MARKET_LINK + SettingsActivity.PKG_NAME), view.getData());
	}
}
