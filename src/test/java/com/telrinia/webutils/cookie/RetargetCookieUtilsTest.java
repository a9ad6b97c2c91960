/*
 * Builds retargeting cookie strings through repeated updateRegargetingCookie calls, each taking
 * the previous string or null to start, and reads them back by pixel, advertiser or id list.
 * Entries come back newest first and values hold at most 20 chars. Once there are more than 50
 * entries or they grow too big, the oldest are dropped.
 */
package com.telrinia.webutils.cookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class RetargetCookieUtilsTest {

	/**
	 * Sets only the first value; the second and third stay null.
	 */
	private static String add(String cookie, long adv, int pixel, String v1) throws Exception {
		return RetargetCookieUtils.updateRegargetingCookie(cookie, adv, pixel, v1 == null ? null : v1.toCharArray(), null, null);
	}

	@Test
	public void roundTripsTwoPixels() throws Exception {
		String cookie = RetargetCookieUtils.updateRegargetingCookie(null, 7L, 1, "red".toCharArray(), null, "x".toCharArray());
		cookie = RetargetCookieUtils.updateRegargetingCookie(cookie, 7L, 2, "blue".toCharArray(), "L".toCharArray(), null);

		RetargetingData first = RetargetCookieUtils.getAdvPixelData(7L, 1, cookie);
		assertEquals("red", first.getV1String());
		// An unset value reads back as an empty string, not null.
		assertEquals("", first.getV2String());
		assertEquals("x", first.getV3String());
		assertEquals("L", RetargetCookieUtils.getAdvPixelData(7L, 2, cookie).getV2String());
		assertArrayEquals(new int[] {2, 1}, RetargetCookieUtils.getAllAdvPixelIds(7L, cookie));
	}

	@Test
	public void updateMovesTheEntryToTheFrontAndKeepsFullSizeValues() throws Exception {
		String twenty = "abcdefghijklmnopqrst";
		String cookie = add(null, 7L, 1, "old");
		cookie = add(cookie, 8L, 2, null);
		cookie = RetargetCookieUtils.updateRegargetingCookie(cookie, 7L, 1, twenty.toCharArray(), "over twenty chars long".toCharArray(), null);
		// Updating pixel 1 again moves it ahead of pixel 2, which was written after it.
		assertEquals(Arrays.asList(1, 2), RetargetCookieUtils.getAllPixelIds(cookie));
		RetargetingData updated = RetargetCookieUtils.getCompleteDataMap(cookie).get(1);
		assertEquals(twenty, updated.getV1String());
		// The 22-char value is cut to its first 20 chars, while the 20-char value is kept whole.
		assertEquals("over twenty chars lo", updated.getV2String());
		assertEquals(8L, RetargetCookieUtils.getCompleteDataMap(cookie).get(2).getAdvertiserId());
	}

	@Test
	public void evictsTheOldestPast50EntriesOr1904Bytes() throws Exception {
		String cookie = null;
		for (int pixel = 1; pixel <= 51; pixel++) {
			cookie = add(cookie, 7L, pixel, null);
		}
		List<Integer> ids = RetargetCookieUtils.getAllPixelIds(cookie);
		assertEquals(50, ids.size());
		assertEquals(Integer.valueOf(51), ids.get(0));
		// 51 entries exceed the cap of 50, so the oldest, pixel 1, is dropped and pixel 2 is now
		// last.
		assertEquals(Integer.valueOf(2), ids.get(49));

		char[] full = "abcdefghijklmnopqrst".toCharArray();
		cookie = null;
		for (int pixel = 1; pixel <= 30; pixel++) {
			// Three full 20-char values per entry reach the byte limit before 50 entries.
			cookie = RetargetCookieUtils.updateRegargetingCookie(cookie, 7L, pixel, full, full, full);
		}
		ids = RetargetCookieUtils.getAllPixelIds(cookie);
		assertTrue(ids.size() < 30);
		assertEquals(Integer.valueOf(30), ids.get(0));
		// The kept entries are the newest run, so the last id is 30 minus the count plus 1;
		// keeping 25 would leave pixel 6 last.
		assertEquals(30 - ids.size() + 1, (int) ids.get(ids.size() - 1));
		assertTrue(cookie.length() < 1904 + 100);
	}

	@Test
	public void looksUpByPixelIdsAndAdvertiser() throws Exception {
		String cookie = add(null, 7L, 1, "a");
		cookie = add(cookie, 7L, 2, "b");
		cookie = add(cookie, 9L, 3, "c");

		// Ids -1 and 5 have no entry, and pixel 2 of advertiser 7 is returned.
		assertEquals(2, RetargetCookieUtils.getAdvPixelData(7L, new ArrayList<Integer>(Arrays.asList(-1, 5, 2, 1)), cookie).getPixelId());
		// Pixel 3 exists but under advertiser 9, so advertiser 7 finds nothing.
		assertNull(RetargetCookieUtils.getAdvPixelData(7L, new ArrayList<Integer>(Arrays.asList(3)), cookie));
		// An empty id list accepts any pixel of the advertiser.
		assertEquals(3, RetargetCookieUtils.getAdvPixelData(9L, new ArrayList<Integer>(), cookie).getPixelId());
		assertNull(RetargetCookieUtils.getAdvPixelData(-1L, new ArrayList<Integer>(), cookie));
		assertNull(RetargetCookieUtils.getAdvPixelData(7L, new ArrayList<Integer>(Arrays.asList(1)), null));

		assertEquals(3, RetargetCookieUtils.getRandomAdvData(9L, cookie).getPixelId());
		assertEquals(1, RetargetCookieUtils.getRandomAdvData(7L, "x|1|2", cookie).getPixelId());
		assertNull(RetargetCookieUtils.getRandomAdvData(8L, cookie));
		assertEquals(2, RetargetCookieUtils.getAllAdvData(7L, cookie).size());
		assertEquals(3, RetargetCookieUtils.getAdvPixelId(9L, cookie));
		assertEquals(-1, RetargetCookieUtils.getAdvPixelId(8L, cookie));

		// one slot per list: null when nothing matches, else the first pixel id found
		ArrayList<ArrayList<Integer>> zones = new ArrayList<ArrayList<Integer>>();
		zones.add(new ArrayList<Integer>(Arrays.asList(5)));
		zones.add(new ArrayList<Integer>(Arrays.asList(2, 3)));
		zones.add(new ArrayList<Integer>());
		// Pixel 2 is first added for advertiser 9, so the list [2, 3] finds the value "d" and the
		// empty list matches any pixel of advertiser 9.
		ArrayList<RetargetingData> list = RetargetCookieUtils.getList(9L, zones, add(cookie, 9L, 2, "d"));
		assertEquals(3, list.size());
		assertNull(list.get(0));
		assertEquals("d", list.get(1).getV1String());
		assertEquals(9L, list.get(2).getAdvertiserId());

		// Two instances with equal fields count once in a HashSet, so RetargetingData compares by
		// value.
		assertEquals(1, new HashSet<RetargetingData>(Arrays.asList(new RetargetingData(7L, 1, null, null, null),
				new RetargetingData(7L, 1, null, null, null))).size());
	}
}
