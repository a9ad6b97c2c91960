/*
 * Starts one embedded Jetty server on the loopback address for the whole class and checks headers
 * and partner sync through real HTTP requests. The cross-domain filter sits in front of two test
 * servlets, and the partner helpers are loaded from a temporary XML file. start must run before
 * any test, since it sets up both the server and the static partner configuration.
 */
package com.telrinia.webutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrinia.utils.strings.Base64;
import com.telrinia.webutils.filters.CrossDomainHeaderFilter;
import com.telrinia.webutils.headers.CacheUtils;
import com.telrinia.webutils.udb.ServerToServerCookieUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter and the partner sync helpers, run in an embedded servlet container.
 */
public class ServletJobsTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static Server server;
	private static String base;
	private static final HttpClient client = HttpClient.newHttpClient();

	/** Lists the partners missing a sync, one per line, and records a sync of ALPHA. */
	public static class SyncServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Sorting fixes the order of partners, so the test can compare the joined body against
			// alpha then beta.
			String[] urls = ServerToServerCookieUtils.findMissingPartnerIdSynchronizationUrls(req, "u 1", "http://me/udb", false);
			Arrays.sort(urls);
			// Runs before the body is written, since a cookie added after the response is
			// committed is not sent. The list above is computed before this sync is recorded.
			ServerToServerCookieUtils.updateParnterSyncCookie(req, resp, "ALPHA", "a1");
			resp.getWriter().print(String.join("\n", urls));
		}
	}

	public static class PageServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			if (req.getRequestURI().endsWith("/nocache")) {
				CacheUtils.addNoCacheHeaders(resp);
			}
			resp.getWriter().print("ok");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File config = File.createTempFile("partners", ".xml");
		config.deleteOnExit();
		// Three partners: alpha has init sync and a repeat interval of 1, beta has neither, and
		// off is disabled. &amp; is the XML escape for the '&' in alpha's URL.
		Files.writeString(config.toPath(), "<partners>\n"
				+ "<partner id=\"alpha\" enable=\"true\" idsync=\"true\" idsyncinit=\"true\" idsyncRepeatInterval=\"1\""
				+ " idsyncurl=\"http://alpha/s?u=^(t_td_userid)&amp;ue=^(t_td_useridenc)&amp;r=^(t_td_udbPartnerIdUrlenc)\">"
				+ "<data src=\"alpha-feed\"/><params campaign=\"c\" pixel=\"p\" userId=\"uid\" ensembleUserId=\"eu\"/></partner>\n"
				+ "<partner id=\"beta\" enable=\"true\" idsync=\"true\" idsyncurl=\"http://beta/?r=^(t_td_udbPartnerIdUrl)\"/>\n"
				+ "<partner id=\"off\" enable=\"false\" idsync=\"true\" idsyncurl=\"http://off/\"/>\n<note/>\n</partners>\n");
		ServerToServerCookieUtils.init(config);

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(CrossDomainHeaderFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new SyncServlet()), "/sync");
		context.addServlet(new ServletHolder(new PageServlet()), "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpResponse<String> get(String path, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (cookie != null) {
			// Sends the plain "NAME:millis" text Base64-encoded as the epi cookie, the form in
			// which the sync helpers read and write it.
			request.header("Cookie", "epi=" + Base64.encodeString(cookie));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void crossDomainFileGetsPolicyAndOneDayCacheHeaders() throws Exception {
		HttpResponse<String> response = get("/any/dir/crossdomain.xml?x=1", null);
		assertEquals("ok", response.body());
		assertEquals("all", response.headers().firstValue("X-Permitted-Cross-Domain-Policies").get());
		// 86400 seconds is one day. The query string does not stop the match, while a name with
		// more text after "crossdomain.xml" gets no headers at all.
		assertEquals("cache,store,max-age=86400", response.headers().firstValue("Cache-Control").get());
		assertEquals("cache", response.headers().firstValue("Pragma").get());

		response = get("/crossdomain.xml.bak", null);
		assertFalse(response.headers().firstValue("X-Permitted-Cross-Domain-Policies").isPresent());
		assertFalse(response.headers().firstValue("Cache-Control").isPresent());

		response = get("/nocache", null);
		assertEquals("no-cache", response.headers().firstValue("Pragma").get());
		assertTrue(response.headers().firstValue("Cache-Control").get().startsWith("max-age=0, no-cache"));
	}

	@Test
	public void buildsPartnerSyncUrls() throws Exception {
		assertEquals("alpha-feed", ServerToServerCookieUtils.getPartnerConfiguration("ALPHA").getDataSrc());
		assertEquals("uid", ServerToServerCookieUtils.getPartnerConfiguration("ALPHA").getUserIdParamName());
		String redirect = URLEncoder.encode("http://me/udb?cmd=S2SID&", "utf-8");
		// userid is put in raw and useridenc URL-encoded ("u 1" becomes "u+1"); udbPartnerIdUrlenc
		// is the encoded redirect base with "?cmd=S2SID&" appended.
		assertEquals("http://alpha/s?u=u 1&ue=u+1&r=" + redirect,
				ServerToServerCookieUtils.getPartnerIdSynchronizationUrl("alpha", "u 1", "http://me/udb", true));
		assertEquals("http://beta/?r=http://me/udb?cmd=S2SID&",
				ServerToServerCookieUtils.getPartnerIdSynchronizationUrl("beta", "u", "http://me/udb", false));
		// With the last argument true, only a partner marked idsyncinit gives a URL. Beta is not
		// marked, so the result is null, as it is for the disabled partner.
		assertNull(ServerToServerCookieUtils.getPartnerIdSynchronizationUrl("beta", "u", "http://me/udb", true));
		assertNull(ServerToServerCookieUtils.getPartnerIdSynchronizationUrl("off", "u", "http://me/udb", false));
	}

	@Test
	public void listsPartnersDueForSyncAndRecordsTheSync() throws Exception {
		String alpha = ServerToServerCookieUtils.getPartnerIdSynchronizationUrl("alpha", "u 1", "http://me/udb", false);
		String beta = ServerToServerCookieUtils.getPartnerIdSynchronizationUrl("beta", "u 1", "http://me/udb", false);
		long now = System.currentTimeMillis();

		assertEquals(alpha + "\n" + beta, get("/sync", null).body());
		// Three days after the last sync, alpha, with its repeat interval of 1, is due again,
		// while beta, which has no repeat interval, stays synced.
		assertEquals(alpha, get("/sync", "ALPHA:" + (now - 3 * DAY) + ",BETA:" + (now - 3 * DAY)).body());
		// An hour after its sync alpha is not yet due, and beta is not due even with a sync time 1
		// ms after the epoch.
		HttpResponse<String> response = get("/sync", "ALPHA:" + (now - DAY / 24) + ",BETA:1");
		assertEquals("", response.body());

		String setCookie = response.headers().firstValue("Set-Cookie").get();
		assertTrue(setCookie.startsWith("epi="));
		// Skips "epi=", cuts at the first attribute and strips quotes the container may add around
		// the value.
		String value = Base64.decodeString(setCookie.substring(4, setCookie.indexOf(';')).replace("\"", ""));
		assertTrue(value.contains("BETA:1"));
		long synced = Long.parseLong(value.replaceAll(".*ALPHA:(\\d+).*", "$1"));
		// The cookie keeps beta's entry and gives alpha a fresh sync time no earlier than the time
		// taken before the requests.
		assertTrue(synced >= now);
	}
}
