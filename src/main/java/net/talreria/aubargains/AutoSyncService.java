/*
 * Runs a repeating background timer that asks BargainUpdateService to refresh the deal list
 * whenever network conditions allow. A start intent without the stop action arms the timer once,
 * guarded by the static isRunning flag. Each run of mTasks calls executeSync and then posts itself
 * again after the "timer_interval" preference, which is in minutes. executeSync checks
 * connectivity and the "wifi_only" preference, then passes a comma-joined list of five listing
 * addresses to BargainUpdateService. A stop intent or onDestroy removes the pending run and clears
 * the flag.
 */
package net.talreria.aubargains;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

public class AutoSyncService extends Service {

	public static final String LAUNCH_SERVICE = "LAUNCH_SYNCAPP_SERVICE";
	public static final String STOP_SERVICE = "STOP_SYNCAPP_SERVICE";
	/**
	 * Static, so it outlives any one instance; it stops repeated start requests from posting a
	 * second timer, and is cleared on stop and in onDestroy.
	 */
	public static boolean isRunning = false;
	static final String url = "https://www.ozbargain.com.au/deals";
	static final String url_page = "https://www.ozbargain.com.au/deals?page=";
	SharedPreferences sp;

	/**
	 * Held weakly so this static field cannot keep a destroyed service in memory; isServiceStarted
	 * drops it once the referent is collected.
	 */
	private static WeakReference<AutoSyncService> sRunningInstance = null;
	
	/** Is this Service started? */
	public static final boolean isServiceStarted() {
		boolean isServiceStarted;

		if (sRunningInstance == null) {
			isServiceStarted = false;
		} else if (sRunningInstance.get() == null) {
			isServiceStarted = false;
			// Clearing the dead reference sends later calls down the first branch.
			sRunningInstance = null;
		} else {
			isServiceStarted = true;
		}
		return isServiceStarted;
	}

	private void markServiceStarted() {
		sRunningInstance = new WeakReference<AutoSyncService>(this);
	}

	private void markServiceStopped() {
		sRunningInstance = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// stop service
		if (intent!=null && STOP_SERVICE.equals(intent.getAction())) {
			stopSelf(startId);
			// A later start request keeps the service alive, so the timer is removed here too.
			mHandler.removeCallbacks(mTasks);
			isRunning = false;
		}
		else{		
			// Only the first start after a stop arms the timer; later starts while it is running
			// change nothing.
			if (!isRunning) {
				isRunning = true;
				// isNetworkReady reads sp during every timer run, so it must be assigned before
				// the first post.
				sp = PreferenceManager.getDefaultSharedPreferences(this);
				// The preference is stored as a string; the default "2" gives 2*60*1000 = 120000
				// ms before the first sync, and non-numeric text throws NumberFormatException.
				int minutes = Integer.parseInt(sp.getString("timer_interval", "2"));
				long timer = minutes*60*1000;
				mHandler.postDelayed(mTasks,timer);
			
				markServiceStarted();
		   }
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Built with no looper argument, so it binds to the thread that constructs the service, and
	 * mTasks runs there.
	 */
	Handler mHandler = new Handler();
	private Runnable mTasks = new Runnable() {
		public void run() {
			// Sync first, then reschedule, and the interval is re-read each time, so a changed
			// preference applies from the next run.
			executeSync();

          //Reset the timer here	
			int minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(AutoSyncService.this).getString("timer_interval", "2"));
			long timer = minutes*60*1000;
			mHandler.postDelayed(mTasks,timer);
		}
	};

	/**
	 * The url parameter hides the static field and may hold several comma-separated addresses;
	 * autosync is always true from here.
	 */
	private void loadBargainList(String url, boolean show_dialog,boolean refresh) {
	
		Intent syncIntent = new Intent(this, BargainUpdateService.class);
		syncIntent.putExtra("updateAll", true);
		syncIntent.putExtra("url", url);
		syncIntent.putExtra("position", 0);
		syncIntent.putExtra("dialog", show_dialog);
		syncIntent.putExtra("refresh", refresh);
		syncIntent.putExtra("autosync", true);
		startService(syncIntent);
	}
	
	// Is WIFI work?
	public boolean isWifiConnected() {

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {
			return true;
		}
		return false;

	}
	
	// Is Network work?
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not ready.
		if (netInfo != null && netInfo.isAvailable()) {
			return true;
		}
		return false;
	}
	
	private boolean isNetworkReady(){
		// network ready?
		boolean res = isNetworkAvailable();
		if (res == false)
			return res;

		// wifi only user?
		boolean wifi = sp.getBoolean("wifi_only", false);
		if (wifi)
			res = isWifiConnected();

		return res;
	}

	public void executeSync() {

		if (isNetworkReady()) {
			// Builds five addresses: url, then url_page with 1 to 4, joined by commas with no
			// trailing comma.
			StringBuilder sb = new StringBuilder();
			sb.append(url + ",");
			sb.append(url_page + "1" + ",");
			sb.append(url_page + "2" + ",");
			sb.append(url_page + "3" + ",");
			sb.append(url_page + "4");
			String urls = sb.toString();
			loadBargainList(urls, false, false);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mTasks posts itself again after every run, so the timer must not outlive the service;
		// a later start then posts a new one.
		mHandler.removeCallbacks(mTasks);
		isRunning = false;
		markServiceStopped();
	}

}
