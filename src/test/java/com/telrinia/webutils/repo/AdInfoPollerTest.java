/*
 * Tests AdInfoPoller end to end: a local server serves an ads file built by ads(), the poller
 * downloads it to a fixed path, and both the banner index in AdvDB and the status singleton
 * reflect each run. init and initForAts load at once, forceSync reruns the download, and terminate
 * stops the poller so it can be started again. A failed download keeps the last good file and
 * index.
 */
package com.telrinia.webutils.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class AdInfoPollerTest {
	/**
	 * Set by the test thread and read by the server thread; null makes the server answer 404 with
	 * no body.
	 */
	private volatile String content;

	/**
	 * Builds one ad with a "std" banner whose src begins with the UPLOAD tag.
	 */
	private static String ads(int advId) {
		return "<?xml version=\"1.0\"?>\n<ads xsi:noNamespaceSchemaLocation=\"ads_4.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n<ad id=\""
				+ advId + "\" name=\"a" + advId + "\"><bi ad-ty=\"std\"><href>h</href><src>UPLOAD/x.png</src></bi></ad></ads>\n";
	}

	@Test
	public void downloadsValidatesAndLoads() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ads.xml", exchange -> {
			byte[] body = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body will be sent.
			exchange.sendResponseHeaders(content == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads.xml";
		// A fixed absolute path, so the test needs that directory to be writable.
		String file = "/opt/Telrinia/ics/data/conf/ads-poller-test.xml";
		// first timer runs half an hour ahead, so no timer run falls inside the test
		String startMinute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE) + 30);
		List<AdvDB.Type> types = Arrays.asList(AdvDB.Type.BANNER_INFO);
		AdvInfoCache banners = AdvDB.getInstance().getIndex(AdvDB.Type.BANNER_INFO);
		AdInfoContentPollerStatus status = AdInfoContentPollerStatus.getInstance();
		try {
			content = ads(601);
			AdInfoPoller.init(url, file, "3600", startMinute, "http://img", "UPLOAD", types);
			assertTrue(status.lastDownloadStatus);
			assertTrue(status.lastRunStatus);
			assertEquals("http://img/x.png", ((com.telrinia.webutils.repo.domain.BannerInfo) banners.getValue("601-STD")).getSrcUrl());

			content = ads(602);
			AdInfoPoller.initForAts(url, file, "3600", startMinute, "http://img", "UPLOAD", types);
			assertTrue(banners.hasValue("602-STD"));

			content = ads(603);
			AdInfoPoller.forceSync();
			assertTrue(banners.hasValue("603-STD"));
			// The load of ad 603 replaces the index, so 602 is gone.
			assertFalse(banners.hasValue("602-STD"));

			content = null;
			// The 404 fails the download; the status records it, the 603 banner stays and the
			// local file still holds ad 603.
			AdInfoPoller.forceSync();
			assertFalse(status.lastDownloadStatus);
			assertTrue(banners.hasValue("603-STD"));
			assertEquals(ads(603), Files.readString(Paths.get(file)));
			// The failure is logged in the second-to-last run history entry.
			assertTrue(status.getRunHistory().get(status.getRunHistory().size() - 2).contains("Download Failed"));

			// an interval under a minute, after the minute the timers start from
			AdInfoPoller.terminate();
			// Interval "30" with start minute "1"; the poller is terminated first so it can be
			// started again.
			AdInfoPoller.initForAts(url, file, "30", "1", "http://img", "UPLOAD", types);
		} finally {
			AdInfoPoller.terminate();
			server.stop(0);
		}
	}
}
