/*
 * Tests that the UF cookie counts views per advertiser and campaign across parse-and-update round
 * trips, keeps at most 50 entries, and parses an unreadable cookie to an empty list.
 */
package com.telrinia.webutils.cookie.uf;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

public class UFCookieHelperTest {

	@Test
	public void countsFrequencyPerAdvertiserAndCampaign() {
		// parseCookie(null) gives a list to start from; pair (1,10) is updated twice, so its
		// frequency is 2, and it comes first in the parsed list after its latest update.
		UFCookieData data = UFCookieHelper.updateCookie(UFCookieHelper.parseCookie(null), 1, 10);
		data = UFCookieHelper.updateCookie(UFCookieHelper.parseCookie(data.getCookieVal()), 2, 20);
		data = UFCookieHelper.updateCookie(UFCookieHelper.parseCookie(data.getCookieVal()), 1, 10);
		assertEquals(2, data.getUf());

		LinkedList<UFData> list = UFCookieHelper.parseCookie(data.getCookieVal());
		assertEquals(1, list.getFirst().getAdvertiserId());
		assertEquals(2, UFCookieHelper.getUserFrequency(list, 1, 10));
		assertEquals(1, UFCookieHelper.getUserFrequency(list, 2, 20));
		// -1 for a pair never seen together, even though advertiser 1 and campaign 20 were each
		// seen in other pairs.
		assertEquals(-1, UFCookieHelper.getUserFrequency(list, 1, 20));
	}

	@Test
	public void keepsTheNewest50AndSurvivesABadCookie() {
		LinkedList<UFData> list = new LinkedList<UFData>();
		String cookie = null;
		// 51 campaigns go onto one list, so the oldest, campaign 1, is dropped and its frequency
		// reads -1.
		for (int camp = 1; camp <= 51; camp++) {
			cookie = UFCookieHelper.updateCookie(list, 1, camp).getCookieVal();
		}
		list = UFCookieHelper.parseCookie(cookie);
		assertEquals(50, list.size());
		assertEquals(-1, UFCookieHelper.getUserFrequency(list, 1, 1));
		assertEquals(0, UFCookieHelper.parseCookie("not base64 !").size());
	}
}
