package com.telrinia.utils.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide event counters. A finish or failure on the thread that registered the start also
 * adds the elapsed milliseconds to the event's total.
 */
public class PerformanceStats {
	private static final PerformanceStats instance = new PerformanceStats();

	private final ThreadLocal<Map<String, Long>> startTimes = ThreadLocal.withInitial(HashMap::new);
	/** Per event name: started, finished, failed, total elapsed millis. */
	private final Map<String, long[]> events = new HashMap<String, long[]>();

	public static PerformanceStats getInstance() {
		return instance;
	}

	public void registerStartEvent(String name) {
		startTimes.get().put(name, System.currentTimeMillis());
		record(name, 0, null);
	}

	public void registerFinishEvent(String name) {
		record(name, 1, startTimes.get().remove(name));
	}

	public void registerFailedEvent(String name) {
		record(name, 2, startTimes.get().remove(name));
	}

	private synchronized void record(String name, int slot, Long startTime) {
		long[] counts = events.computeIfAbsent(name, k -> new long[4]);
		counts[slot]++;
		if (startTime != null) {
			counts[3] += System.currentTimeMillis() - startTime;
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, long[]> e : events.entrySet()) {
			long[] c = e.getValue();
			sb.append(e.getKey()).append(": started=").append(c[0]).append(" finished=").append(c[1])
					.append(" failed=").append(c[2]).append(" elapsedMillis=").append(c[3]).append(". ");
		}
		return sb.toString();
	}
}
