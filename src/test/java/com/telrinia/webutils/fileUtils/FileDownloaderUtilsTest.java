/*
 * Tests FileDownloaderUtils against a local HTTP server whose body the test swaps through content.
 * The listener records each validate, load and error call in events, so the order of the callbacks
 * can be asserted. The constructor downloads and hands the file on at once, forceSync repeats that
 * on demand, and terminate stops the downloader.
 */
package com.telrinia.webutils.fileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDownloaderUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Volatile because the server thread reads it while the test thread writes it.
	 */
	private volatile String content = "v1";
	private final List<String> events = new ArrayList<String>();

	private class Listener implements FileDownloadListener {
		public void validateFile(File f) throws Exception {
			String text = Files.readString(f.toPath());
			events.add("validate " + text);
			// A body starting with "bad" is refused, so a validation failure can be driven from
			// the server.
			if (text.startsWith("bad")) {
				throw new Exception("rejected");
			}
		}

		public void loadFile() {
			events.add("load");
		}

		public void handleError(Throwable t) {
			events.add("error " + t.getMessage());
		}
	}

	@Test
	public void downloadsValidatesAndHandsTheFileOn() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			byte[] body = content.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		File local = new File(tmp.getRoot(), "data/file.txt");
		// first timer runs half an hour ahead, so no timer run falls inside the test
		String startMinute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE) + 30);
		FileDownloaderUtils downloader = new FileDownloaderUtils(new Listener(),
				"http://127.0.0.1:" + server.getAddress().getPort() + "/file", local.getPath(), "3600", startMinute);
		try {
			// By the time the constructor returns, it has already downloaded, validated and loaded
			// v1.
			assertEquals("v1", Files.readString(local.toPath()));
			assertEquals(List.of("validate v1", "load"), events);

			content = "v2";
			downloader.forceSync();
			assertEquals("v2", Files.readString(local.toPath()));

			events.clear();
			content = "bad v3";
			downloader.forceSync();
			assertEquals("v2", Files.readString(local.toPath()));
			// A rejected file leaves the earlier v2 in place; the error is reported and load is
			// still called after it.
			assertEquals(List.of("validate bad v3", "error rejected", "load"), events);
		} finally {
			downloader.terminate();
			server.stop(0);
		}
	}

	@Test
	public void startsWithAnIntervalUnderAMinute() throws Exception {
		File local = new File(tmp.getRoot(), "file.txt");
		// start minute 1 lies behind the current minute but at minute 0
		new FileDownloaderUtils(null, "http://127.0.0.1:1/file", local.getPath(), "30", "1").terminate();
	}
}
