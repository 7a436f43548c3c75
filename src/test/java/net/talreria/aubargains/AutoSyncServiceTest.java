/*
 * Robolectric tests for the `AutoSyncService` timer. Started with the launch action, the service
 * should start `BargainUpdateService` once per "timer_interval" minutes. It should start nothing
 * when the network is not allowed, and nothing after the stop action. Virtual time moves forward
 * by idling the main looper, and each started service request is taken from the application's
 * queue in turn.
 */
package net.talreria.aubargains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The flag is static, so a value left by an earlier test would otherwise carry into this
		// one.
		AutoSyncService.isRunning = false;
		// Fifteen minutes, so the first run in each test is due after `waitMinutes(15)`.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timer_interval", "15").commit();
	}

	/** Starts the service as SettingsActivity does when auto refresh is turned on. */
	private ServiceController<AutoSyncService> launch() {
		Intent launch = new Intent(app, AutoSyncService.class).setAction(AutoSyncService.LAUNCH_SERVICE);
		return Robolectric.buildService(AutoSyncService.class, launch).create().startCommand(0, 1);
	}

	private void waitMinutes(int minutes) {
		// Runs every main-looper task that falls due within this many virtual minutes.
		ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
	}

	private Intent nextRequest() {
		// Removes and returns the oldest started service intent, or null when none is queued.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void syncsEveryInterval() {
		launch();
		waitMinutes(14);
		// Fourteen minutes is one short of the interval, so no run yet.
		assertNull(nextRequest());
		// The next run waits the interval as read after this one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timer_interval", "30").commit();
		waitMinutes(1);
		// At minute 15 the first run fires; the interval changed above applies to the next run,
		// due at 15 + 30 = 45.
		Intent request = nextRequest();
		assertEquals(BargainUpdateService.class.getName(), request.getComponent().getClassName());
		assertEquals("https://www.ozbargain.com.au/deals,https://www.ozbargain.com.au/deals?page=1,"
				+ "https://www.ozbargain.com.au/deals?page=2,https://www.ozbargain.com.au/deals?page=3,"
				+ "https://www.ozbargain.com.au/deals?page=4", request.getStringExtra("url"));
		// Exactly one request per run.
		assertNull(nextRequest());
		// Minute 44 is still one short of 45, so nothing runs.
		waitMinutes(29);
		assertNull(nextRequest());
		waitMinutes(1);
		assertEquals(BargainUpdateService.class.getName(), nextRequest().getComponent().getClassName());
	}

	@Test
	public void noSyncWithoutTheAllowedNetwork() {
		// With wifi_only set, the run at minute 15 starts nothing on the test's default network.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only", true).commit();
		launch();
		waitMinutes(15);
		assertNull(nextRequest());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only", false).commit();
		// With no active network at all, even unrestricted sync starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		waitMinutes(15);
		assertNull(nextRequest());
	}

	@Test
	public void stoppedServiceSyncsNoMore() {
		ServiceController<AutoSyncService> controller = launch();
		assertTrue(AutoSyncService.isServiceStarted());
		Intent stop = new Intent(app, AutoSyncService.class).setAction(AutoSyncService.STOP_SERVICE);
		// Delivering the stop action and then destroying the service mirrors what the system does
		// after the service stops itself.
		controller.withIntent(stop).startCommand(0, 2).destroy();
		assertFalse(AutoSyncService.isServiceStarted());
		// A full hour covers four 15-minute intervals, yet no request appears.
		waitMinutes(60);
		assertNull(nextRequest());
	}

	@Test
	public void stopThenRelaunchKeepsOneTimer() {
		// A start request that comes after the stop keeps the service alive, so onDestroy never runs.
		ServiceController<AutoSyncService> controller = launch();
		Intent stop = new Intent(app, AutoSyncService.class).setAction(AutoSyncService.STOP_SERVICE);
		controller.withIntent(stop).startCommand(0, 2);
		waitMinutes(15);
		// The stop action alone has already halted the timer.
		assertNull(nextRequest());
		Intent relaunch = new Intent(app, AutoSyncService.class).setAction(AutoSyncService.LAUNCH_SERVICE);
		controller.withIntent(relaunch).startCommand(0, 3);
		waitMinutes(15);
		assertEquals(BargainUpdateService.class.getName(), nextRequest().getComponent().getClassName());
		// A single request after the relaunch shows that only one timer runs.
		assertNull(nextRequest());
	}
}
