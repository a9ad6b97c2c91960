/*
 * Tests the shared CounterStats counters and the RequestMonitor, both reached through getInstance
 * singletons, so their state carries between tests in one JVM; the counter test uses its own
 * counter name.
 */
package com.telrinia.webutils.monitor;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class MonitorTest {

	@Test
	public void countsUntilDisabledAndResets() {
		CounterStats stats = CounterStats.getInstance();
		// Two increments minus one decrement leave 1; the increment made while disabled is not
		// counted, so the value is still 1 after enable.
		stats.increment("monitor-test");
		stats.increment("monitor-test");
		stats.decrement("monitor-test");
		assertEquals(1, stats.get("monitor-test"));
		stats.disable();
		stats.increment("monitor-test");
		stats.enable();
		assertEquals(Long.valueOf(1), stats.getAllCounters().get("monitor-test"));
		stats.reset();
		// reset brings the counter back to 0.
		assertEquals(0, stats.get("monitor-test"));
	}

	@Test
	public void requestMonitorKeepsTheLatestPair() {
		ReqMonMapper first = new ReqMonMapper();
		first.addDataMap("request", Map.of("a", "1"));
		ReqMonMapper second = new ReqMonMapper();
		second.addDataMap("request", Map.of("a", "2"));
		second.addDataMap("response", Map.of("b", "3"));
		RequestMonitor.getInstance().addReqResp(first);
		RequestMonitor.getInstance().addReqResp(second);

		// Only the latest mapper is kept: after two adds the list holds one, with both of the
		// second mapper's map types.
		assertEquals(1, RequestMonitor.getInstance().getReqResp().size());
		ReqMonMapper latest = RequestMonitor.getInstance().getReqResp().get(0);
		assertEquals(2, latest.getMapTypes().size());
		assertEquals("2", latest.getDataMap("request").get("a"));
	}
}
