/*
 * Robolectric tests for `BargainUpdateService` against a local HTTP server. The server serves the
 * same fixture page on "/a" and "/b" and has no handler for other paths. Each test starts the
 * service with a URL list, idles every looper so the worker thread finishes, then reads the
 * published list. The tests cover parsing of each deal field, page order, the case-insensitive
 * filter, and keeping the earlier list when a fetch fails.
 */
package net.talreria.aubargains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BargainUpdateServiceTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		byte[] page;
		try (InputStream in = getClass().getResourceAsStream("/deals.html")) {
			// The whole fixture is read once and served unchanged for every request.
			page = in.readAllBytes();
		}
		HttpHandler deals = exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The response declares the exact byte count, then writes the body and closes the
			// exchange.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		};
		// Port 0 lets the operating system pick a free port on loopback; the real port is read
		// back into `base` below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a", deals);
		server.createContext("/b", deals);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts the service as AutoSyncService does and waits for its work to end. */
	private List<BargainInfo> refresh(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BargainUpdateService.class);
		intent.putExtra("url", url);
		Robolectric.buildService(BargainUpdateService.class, intent).create().startCommand(0, 1);
		// The service handles its intent on its own looper thread, so every looper is idled before
		// the list is read.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		return BargainUpdateService.sBargainList;
	}

	@Test
	public void refreshReadsEveryDealInPageOrder() {
		List<BargainInfo> list = refresh(base + "/a," + base + "/b");
		// Two pages of two deals each give four entries, ordered 101, 102, 101, 102, so the last
		// is "102".
		assertEquals(4, list.size());
		assertEquals("102", list.get(3).getId());

		BargainInfo laptop = list.get(0);
		assertEquals("101", laptop.getId());
		assertEquals("Laptop half price", laptop.getTitle());
		// Relative links in the fixture come back absolute, prefixed with the server's base
		// address.
		assertEquals(base + "/node/101", laptop.getDetailsLink());
		// The submitted text includes the via link's text, because that link sits inside the
		// submitted element.
		assertEquals("alice on 17/12/2026 shop.test", laptop.getSubmitted());
		assertEquals("shop.test", laptop.getSite());
		assertEquals(base + "/goto/101", laptop.getLink());
		assertEquals(base + "/img/101.jpg", laptop.getImgUrl());
		assertEquals("Laptops at half price this week.", laptop.getContent());
		assertTrue(laptop.hasCcode());
		assertEquals("HALF50", laptop.getCcode());
		assertFalse(laptop.getHasExpired());

		BargainInfo phone = list.get(1);
		assertEquals("Phone case", phone.getTitle());
		assertFalse(phone.hasCcode());
		assertTrue(phone.getHasExpired());
		assertEquals("expired", phone.getExpired());
		// Index 2 is the first deal of the second page, the same deal as index 0.
		assertEquals(base + "/node/101", list.get(2).getDetailsLink());
	}

	@Test
	public void filterKeepsMatchingTitles() {
		// Upper-case "PHONE" still matches "Phone case", because both sides are lowercased before
		// comparing.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("filter", "PHONE").commit();
		List<BargainInfo> list = refresh(base + "/a");
		assertEquals(1, list.size());
		assertEquals("Phone case", list.get(0).getTitle());
	}

	@Test
	public void failedFetchKeepsTheEarlierList() {
		List<BargainInfo> earlier = refresh(base + "/a");
		// The "/missing" path gets an error response, so the second refresh returns early and the
		// same list object stays published.
		assertSame(earlier, refresh(base + "/a," + base + "/missing"));
		// The earlier list still holds the two deals from "/a", untouched by the failed run.
		assertEquals(2, earlier.size());
	}
}
