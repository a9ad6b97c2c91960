/*
 * Holds the poller's latest outcome in public volatile fields that any thread may set or read. It
 * also keeps a bounded history of run lines, whose list is guarded by the instance lock.
 */
package com.telrinia.webutils.repo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Outcome of the ad info poller's downloads and loads, shared through one instance. Times are
 * epoch milliseconds.
 */
public class AdInfoContentPollerStatus {
	private static final AdInfoContentPollerStatus instance = new AdInfoContentPollerStatus();
	private static final int MAX_RUN_HISTORY = 50;

	public volatile int refreshInterval;
	public volatile long lastRefreshTime;
	public volatile long lastSuccessfulRefreshTime;
	public volatile long lastErrorRunTime;
	public volatile boolean lastRunStatus;
	public volatile boolean lastDownloadStatus;
	public volatile Exception lastError;

	private final LinkedList<String> runHistory = new LinkedList<String>();

	public static AdInfoContentPollerStatus getInstance() {
		return instance;
	}

	/**
	 * Keeps the newest MAX_RUN_HISTORY runs.
	 */
	public synchronized void addRunHistory(long time, boolean ok, String details) {
		// Formatted with the JVM's default time zone and locale.
		String when = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS").format(new Date(time));
		runHistory.addLast(when + (ok ? " OK " : " FAILED ") + details);
		// Drops the oldest line once the list grows past the cap, so the 51st run removes the
		// first.
		if (runHistory.size() > MAX_RUN_HISTORY) {
			runHistory.removeFirst();
		}
	}

	/**
	 * Oldest run first.
	 */
	public synchronized List<String> getRunHistory() {
		// Returns a copy, so callers can iterate without holding the lock while runs keep being
		// added.
		return new ArrayList<String>(runHistory);
	}
}
