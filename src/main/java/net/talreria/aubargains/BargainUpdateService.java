/*
 * Refreshes the shared deals list from one or more web pages in a single worker-thread run.
 * `onHandleIntent` fetches each page named in the comma-separated "url" extra in order and passes
 * every deal element to `readBargain`. It keeps the deals whose lowercased title contains the
 * lowercased "filter" preference, then publishes the result by swapping `sBargainList`. If any
 * fetch fails, nothing is published, so readers keep the previous list.
 */
package net.talreria.aubargains;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the comma-separated pages of the "url" extra and replaces the deals list with the deals
 * read from them, keeping those whose title contains the "filter" preference.
 */
public class BargainUpdateService extends IntentService {

	private static final String TAG = "BargainUpdateService";

	/** The deals of the last refresh, in page order. */
	public static volatile List<BargainInfo> sBargainList = new ArrayList<BargainInfo>();

	public BargainUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The filter is lowercased once here, and each title is lowercased before `contains`, so
		// matching ignores case. The empty default is contained in every title, so it keeps every
		// deal.
		String filter = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("filter", "").toLowerCase();
		List<BargainInfo> bargains = new ArrayList<BargainInfo>();
		// "a,b" gives two pages. They are fetched one after another, and their deals are appended
		// in that order.
		for (String page : intent.getStringExtra("url").split(",")) {
			Document doc;
			try {
				doc = Jsoup.connect(page).get();
			} catch (IOException e) {
				// The previous list stays as it was.
				Log.w(TAG, "Cannot fetch " + page, e);
				// Returning before the assignment below also discards deals already read from
				// earlier pages in this run.
				return;
			}
			for (Element deal : doc.select(".node-ozbdeal")) {
				BargainInfo info = readBargain(deal);
				if (info.getTitle().toLowerCase().contains(filter))
					bargains.add(info);
			}
		}
		// A single reference swap on a volatile field, so other threads see either the old list or
		// the finished new one, never a partly filled list.
		sBargainList = bargains;
	}

	private BargainInfo readBargain(Element deal) {
		// The element id is "node" followed by the deal number, so "node101" becomes id "101".
		BargainInfo info = new BargainInfo(deal.id().substring("node".length()));
		Element title = deal.select("h2.title a").first();
		info.setTitle(title.text());
		// `absUrl` resolves the relative href against the fetched page's address.
		info.setDetailsLink(title.absUrl("href"));
		info.setSubmitted(deal.select(".submitted").text());
		Element via = deal.select(".submitted .via a").first();
		info.setSite(via.text());
		info.setLink(via.absUrl("href"));
		info.setImgUrl(deal.select(".foxshot-container img").first().absUrl("src"));
		info.setContent(deal.select(".content").text());
		Element ccode = deal.select(".couponcode").first();
		if (ccode != null)
			info.setCcode(ccode.text());
		// The expired marker sits inside the title heading; deals without it keep their default
		// expired state.
		Element expired = deal.select("h2.title .expired").first();
		if (expired != null) {
			info.setHasExpired(true);
			info.setExpired(expired.text());
		}
		return info;
	}
}
