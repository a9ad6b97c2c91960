/*
 * Exercises UqlUtils against a configured UDB: storing pixel data merged with macro deltas,
 * querying all or one advertiser's data with and without a timeout, deleting, running
 * misconfigured, and the shared manager handed out by UDBManagerPool. Each test reconfigures with
 * full properties first, and the UDB is shut down once after all tests, when the singleton
 * instance must be null. All tests share one UDB, so each uses its own user id to keep its records
 * apart.
 */
package com.telrinia.webutils.cookie.retargeting.udb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.management.UDBManager;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieData;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieUtils;
import com.telrinia.webutils.cookie.retargeting.RetargetingPixelData;
import com.telrinia.webutils.monitor.CounterStats;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Every UDB job, in one class: the UDB keeps static state and cannot start again after shutdown.
 */
public class UdbTest {

	/**
	 * Builds UDB settings with queries enabled, a 5000 ms query timeout and four query threads;
	 * leaving out the access key (withAccessKey false) gives a configuration the tests expect to
	 * be reported as misconfigured.
	 */
	static Properties props(boolean withAccessKey) {
		Properties p = new Properties();
		p.setProperty("UdbQueryEnable", "true");
		if (withAccessKey) {
			p.setProperty("UdbAwsAccessKey", "dummy-access");
		}
		p.setProperty("UdbAwsSecretKey", "dummy-secret");
		p.setProperty("UdbAwsRegion", "US-EAST-1");
		p.setProperty("UdbAwsUserName", "dummy-user");
		p.setProperty("UdbQueryTimeoutMilliseconds", "5000");
		p.setProperty("UdbQueryNumThreads", "4");
		return p;
	}

	/**
	 * Builds one pixel record; values are stored as given, so a leading null argument fills index
	 * 0.
	 */
	static RetargetingPixelData pixel(long adv, int pixelId, long timestamp, String... values) {
		RetargetingPixelData d = new RetargetingPixelData();
		d.setAdvertiserId(adv);
		d.setPixelId(pixelId);
		d.setTimestamp(timestamp);
		d.setValues(values);
		return d;
	}

	/**
	 * A null advertiser takes the untimed query for all of the user's data; otherwise only that
	 * advertiser's data is fetched with the timed query.
	 */
	static RetargetingCookieData query(String user, Long adv) {
		RetargetingCookieData ret = new RetargetingCookieData();
		if (adv == null) {
			UqlUtils.updateRetargetingDataNoTimeout(ret, user);
		} else {
			UqlUtils.updateRetargetingData(ret, user, adv.longValue());
		}
		return ret;
	}

	@Before
	public void configure() {
		// Runs before each test because misconfiguredUdbAnswersNothing leaves a configuration
		// without an access key behind.
		UqlUtils.configure(props(true));
	}

	@AfterClass
	public static void shutdown() {
		UqlUtils.shutdown();
		// Shutdown must also clear UdbManagerSingleton.
		assertNull(UdbManagerSingleton.getInstance());
	}

	@Test
	public void insertsMergesDeltasAndQueries() throws Exception {
		// Base entries are stamped a minute ago, and the delta one second later.
		long past = System.currentTimeMillis() - 60000;
		// The delta's macros take the base's values at those indexes: "^(t_rt_ut1)-dark" becomes
		// "red" + "-dark" at index 1, and "^(t_rt_ut2)" becomes "L" at index 2.
		assertTrue(UqlUtils.insertIntoUdb("u1", pixel(7, 5, past, null, "red", "L"),
				Arrays.asList(pixel(7, 5, past + 1000, null, "^(t_rt_ut1)-dark", "^(t_rt_ut2)"))));
		assertTrue(UqlUtils.insertIntoUdb("u1", pixel(7, 6, past, null, "blue"), Collections.<RetargetingPixelData>emptyList()));
		assertTrue(UqlUtils.insertIntoUdb("u1", pixel(8, 9, past, null, "green"), Collections.<RetargetingPixelData>emptyList()));

		RetargetingCookieData all = query("u1", null);
		assertTrue(all.isUdbApplied());
		// Three records come back: 7/5, 7/6 and 8/9.
		assertEquals(3, all.getUdbData().size());
		RetargetingPixelData merged = all.findData(7, 5);
		assertEquals("red-dark", merged.getValue(1));
		assertEquals("L", merged.getValue(2));
		// Index 3 reads as empty and the merged array has six slots, though neither input set more
		// than index 2.
		assertEquals("", merged.getValue(3));
		assertEquals(6, merged.getValues().length);

		// Counters are read just before the call, since earlier calls in this test already changed
		// them; one timed query must add exactly one total and one success request.
		long totalBefore = CounterStats.getInstance().get(UqlUtils.UdbPerformanceRequests.UDB_TOTAL_REQUESTS.toString());
		long successBefore = CounterStats.getInstance().get(UqlUtils.UdbPerformanceRequests.UDB_SUCCESS_REQUESTS.toString());
		RetargetingCookieData one = query("u1", 8L);
		assertFalse(one.isUdbTimeout());
		assertEquals(1, one.getUdbData().size());
		assertEquals("green", one.findData(8, 9).getValue(1));
		assertEquals(totalBefore + 1, CounterStats.getInstance().get(UqlUtils.UdbPerformanceRequests.UDB_TOTAL_REQUESTS.toString()));
		assertEquals(successBefore + 1, CounterStats.getInstance().get(UqlUtils.UdbPerformanceRequests.UDB_SUCCESS_REQUESTS.toString()));

		RetargetingCookieData timed = new RetargetingCookieData();
		// The two-argument timed form also fills the data, here with all three records.
		UqlUtils.updateRetargetingData(timed, "u1");
		assertEquals(3, timed.getUdbData().size());
		// a query that ends before its caller waits does not hold it for the 5 s timeout
		long start = System.currentTimeMillis();
		for (int i = 0; i < 50; i++) {
			UqlUtils.updateRetargetingData(new RetargetingCookieData(), "u1");
		}
		// Fifty timed queries must finish in under 5000 ms in total.
		assertTrue(System.currentTimeMillis() - start < 5000);

		// the cookie's lookup takes the UDB data too
		RetargetingPixelData found = RetargetingCookieUtils.getAdvPixelData(7, "u1", Arrays.asList(6), new RetargetingCookieData());
		assertEquals("blue", found.getValue(1));

		// a macro in a stored value is not expanded again; an unknown UT name becomes empty
		UqlUtils.insertIntoUdb("u4", pixel(7, 5, past, null, "a^(t_rt_ut1)"),
				Arrays.asList(pixel(7, 5, past + 1000, null, "^(t_rt_ut1)!", "^(t_rt_ut9)")));
		merged = query("u4", null).findData(7, 5);
		// The base value "a^(t_rt_ut1)" is copied in literally and "!" appended, giving
		// "a^(t_rt_ut1)!".
		assertEquals("a^(t_rt_ut1)!", merged.getValue(1));
		assertEquals("", merged.getValue(2));
	}

	@Test
	public void deletesAPixelOrAWholeRecord() {
		// Three records for u2, under advertisers 7 and 8, all with timestamp 0.
		UqlUtils.insertIntoUdb("u2", pixel(7, 1, 0, null, "a"), Collections.<RetargetingPixelData>emptyList());
		UqlUtils.insertIntoUdb("u2", pixel(7, 2, 0, null, "b"), Collections.<RetargetingPixelData>emptyList());
		UqlUtils.insertIntoUdb("u2", pixel(8, 3, 0, null, "c"), Collections.<RetargetingPixelData>emptyList());

		// Advertiser 7 with pixel 1 removes only that pixel, leaving two records.
		assertTrue(UqlUtils.deleteFromUdb("u2", 7, 1));
		RetargetingCookieData left = query("u2", null);
		assertEquals(2, left.getUdbData().size());
		assertNull(left.findData(7, 1));

		// -1 for both advertiser and pixel removes every record of u2.
		assertTrue(UqlUtils.deleteFromUdb("u2", -1, -1));
		assertEquals(0, query("u2", null).getUdbData().size());
	}

	@Test
	public void misconfiguredUdbAnswersNothing() {
		UqlUtils.insertIntoUdb("u3", pixel(7, 1, 0, null, "a"), Collections.<RetargetingPixelData>emptyList());
		// Reconfiguring without the access key marks the UDB misconfigured; a query then returns
		// no UDB data but still flags the data as UDB-applied.
		UqlUtils.configure(props(false));
		assertTrue(UqlUtils.isMisconfigured());
		RetargetingCookieData ret = query("u3", null);
		assertEquals(0, ret.getUdbData().size());
		assertTrue(ret.isUdbApplied());
	}

	@Test
	public void poolHandsOutASharedManagerUntilShutdown() throws Exception {
		// Without an access key the pool reports itself misconfigured and hands out no manager.
		UDBManagerPool.configure(props(false));
		assertTrue(UDBManagerPool.isMisconfigured());
		assertNull(UDBManagerPool.getInstance().getUDBManager());
		UDBManagerPool.shutdownInstance();

		UDBManagerPool.configure(props(true));
		UDBManager manager = UDBManagerPool.getInstance().getUDBManager();
		assertNotNull(manager);
		// Repeated getInstance calls hand out an equal manager.
		assertEquals(manager, UDBManagerPool.getInstance().getUDBManager());
		List<?> none = manager.getCookies("nobody");
		assertEquals(0, none.size());
		// Shutting down the pool also shuts the manager it handed out, which then throws
		// UDBException.
		UDBManagerPool.shutdownInstance();
		try {
			manager.getCookies("nobody");
			fail("a manager shut down with its pool must refuse calls");
		} catch (UDBException expected) {
		}
	}
}
