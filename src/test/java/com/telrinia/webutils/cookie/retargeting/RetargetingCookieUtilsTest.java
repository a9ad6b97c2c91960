/*
 * Tests that retargeting data survives a round trip through the cookie string, that long cookies
 * are cut to their newest entries, that an advertiser's pixel data can be looked up, and that the
 * data and its mapper render as JSON. Most checks build data with updateRetargetingData, write it
 * with getCookieString and read it back with getRetargetingData, so the assertions see what the
 * string keeps rather than the in-memory object.
 */
package com.telrinia.webutils.cookie.retargeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrinia.webutils.cookie.retargeting.udb.UqlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RetargetingCookieUtilsTest {

	@BeforeClass
	public static void udbOff() {
		// Runs once before the class; the empty Properties give UqlUtils no settings, so the
		// assertions below depend only on the cookie contents.
		UqlUtils.configure(new Properties());
	}

	/**
	 * Builds an index-to-value map from alternating arguments, e.g. values(1, "red", 3, "L") gives
	 * {1="red", 3="L"}; an odd argument count throws ArrayIndexOutOfBoundsException on the last
	 * pair, and a non-Integer index throws ClassCastException.
	 */
	static Map<Integer, String> values(Object... indexAndValue) {
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (int i = 0; i < indexAndValue.length; i += 2) {
			map.put((Integer) indexAndValue[i], (String) indexAndValue[i + 1]);
		}
		return map;
	}

	@Test
	public void cookieRoundTripsUpdatedData() throws Exception {
		// Passing null as the data starts a fresh RetargetingCookieData, which the test keeps from
		// the return value.
		RetargetingCookieData data = RetargetingCookieUtils.updateRetargetingData(null, 7L, 1, values(1, "red", 3, "L"));
		// The return value is ignored here, so the entry for advertiser 8, pixel 2 must be added
		// to data in place.
		RetargetingCookieUtils.updateRetargetingData(data, 8L, 2, values(0, "x"));
		// Writing and parsing back means later checks see only what the cookie string kept.
		data = RetargetingCookieUtils.getRetargetingData(RetargetingCookieUtils.getCookieString(data));
		// an update keeps the entry and replaces its values
		data = RetargetingCookieUtils.updateRetargetingData(RetargetingCookieUtils.getRetargetingData(RetargetingCookieUtils.getCookieString(data)), 7L, 1, values(2, "blue"));
		data = RetargetingCookieUtils.getRetargetingData(RetargetingCookieUtils.getCookieString(data));

		// Two entries remain, 7/1 and 8/2, so the second update of 7/1 did not add a new entry.
		assertEquals(2, data.size());
		RetargetingPixelData pixel = data.findData(7L, 1);
		// The {2="blue"} update replaced the earlier {1, 3} values, so index 1 is null; the length
		// 3 matches the highest index 2 plus one.
		assertEquals(3, pixel.getValues().length);
		assertEquals("blue", pixel.getValue(2));
		assertEquals(null, pixel.getValue(1));
		assertEquals("x", data.findData(8L, 2).getValue(0));
		// An empty cookie string parses to empty data, and null data writes as an empty string.
		assertEquals(0, RetargetingCookieUtils.getRetargetingData("").size());
		assertEquals("", RetargetingCookieUtils.getCookieString(null));

		// entries alike in timestamp are all written: two undated, two advertisers with one pixel
		RetargetingCookieUtils.updateRetargetingData(data, 9L, 2, values(0, "y"));
		// Entries 7/1 and 7/3 both get timestamp -1, while 8/2 and 9/2 share timestamp 5 and pixel
		// id 2.
		data.findData(7L, 1).setTimestamp(-1);
		// updateRetargetingData returns the data it was given, so findData can be chained on the
		// result.
		RetargetingCookieUtils.updateRetargetingData(data, 7L, 3, values(0, "z")).findData(7L, 3).setTimestamp(-1);
		data.findData(8L, 2).setTimestamp(5);
		data.findData(9L, 2).setTimestamp(5);
		// All four entries must come back, so entries equal in timestamp, or sharing a pixel id
		// under different advertisers, are not collapsed when written.
		assertEquals(4, RetargetingCookieUtils.getRetargetingData(RetargetingCookieUtils.getCookieString(data)).size());
	}

	@Test
	public void longCookiesArePrunedToTheNewestEntries() throws Exception {
		// Sixty entries with distinct random UUID values, each timestamped with its pixel id, so
		// pixel 60 is the newest.
		RetargetingCookieData data = new RetargetingCookieData();
		for (int pixel = 1; pixel <= 60; pixel++) {
			RetargetingCookieUtils.updateRetargetingData(data, 7L, pixel, values(1, UUID.randomUUID().toString()));
			data.findData(7L, pixel).setTimestamp(pixel);
		}
		String cookie = RetargetingCookieUtils.getCookieString(data);
		// Sixty 36-character UUIDs alone take 2160 characters, more than the 2048 allowed, so some
		// entries must be dropped.
		assertTrue(cookie.length() <= 2048);
		RetargetingCookieData read = RetargetingCookieUtils.getRetargetingData(cookie);
		assertTrue(read.size() < 60);
		// Entries read back newest first: the first is pixel 60 and the last is 60 - size + 1;
		// e.g. with 40 kept the last is pixel 21, so only the oldest were pruned.
		assertEquals(60, read.getData().get(0).getPixelId());
		assertEquals(60 - read.size() + 1, read.getData().get(read.size() - 1).getPixelId());
	}

	@Test
	public void findsPixelDataForAnAdvertiser() throws Exception {
		RetargetingCookieData data = RetargetingCookieUtils.updateRetargetingData(null, 7L, 1, values(1, "a"));
		RetargetingCookieUtils.updateRetargetingData(data, 7L, 2, values(1, "b"));
		// Of the listed ids [5, 2], pixel 5 is absent, so pixel 2 is returned.
		assertEquals(2, RetargetingCookieUtils.getAdvPixelData(7L, "u", java.util.Arrays.asList(5, 2), data).getPixelId());
		// A null pixel list still yields an entry of advertiser 7, while an unknown advertiser
		// yields null.
		assertEquals(7L, RetargetingCookieUtils.getAdvPixelData(7L, "u", null, data).getAdvertiserId());
		assertEquals(null, RetargetingCookieUtils.getAdvPixelData(9L, "u", null, data));
		// once every listed id is found, other pixels do not match
		assertEquals(1, data.findData(7L, java.util.Arrays.asList(1)).size());
	}

	@Test
	public void formatsDataAsJson() throws Exception {
		// Values at indexes 0 and 2 are set; index 1 is left unset.
		RetargetingCookieData data = RetargetingCookieUtils.updateRetargetingData(null, 7L, 1, values(0, "a", 2, "c"));
		RetargetingCookieUtils.updateRetargetingData(data, 8L, 2, values(1, "b"));
		// A UDB entry added directly, reported apart from the cookie entries.
		RetargetingPixelData udb = new RetargetingPixelData();
		udb.setAdvertiserId(7L);
		udb.setPixelId(3);
		data.addUdbData(udb);

		// Formatting for advertiser 7 keeps only its own cookie entry; values appear under keys
		// "ut" plus the index, the unset index 1 has no key, and UDB entries go under udbInfo.
		JSONObject json = data.formatDataAsJSON(7L);
		assertEquals(1, json.getJSONArray("cookieInfo").length());
		JSONObject pixel = json.getJSONArray("cookieInfo").getJSONObject(0);
		assertEquals("c", pixel.getString("ut2"));
		assertFalse(pixel.has("ut1"));
		assertEquals(3, json.getJSONArray("udbInfo").getJSONObject(0).getInt("pixelId"));
		// -1 applies no advertiser filter, so both cookie entries appear.
		assertEquals(2, data.formatDataAsJSON(-1L).getJSONArray("cookieInfo").length());

		RetargetingDataMapper mapper = new RetargetingDataMapper();
		mapper.setUserId("u1");
		mapper.setCookieStr("abc");
		mapper.setCookieData(data);
		// A blank error message is left out of the JSON, as is the unset advertiser id, and with
		// no advertiser set, cookieInfo stays empty.
		mapper.setErrorMessage(" ");
		json = mapper.formatDataAsJSON();
		assertFalse(json.has("advertiserId"));
		assertFalse(json.has("errorMessage"));
		assertEquals(0, json.getJSONObject("retargetingData").getJSONArray("cookieInfo").length());
		// Once advertiser 8 is set, its id, the error text and only its cookie entry are written.
		mapper.setAdvertiserId(8L);
		mapper.setErrorMessage("timeout");
		json = mapper.formatDataAsJSON();
		assertEquals("u1", json.getString("userId"));
		assertEquals(8L, json.getLong("advertiserId"));
		assertEquals("timeout", json.getString("errorMessage"));
		assertEquals("b", json.getJSONObject("retargetingData").getJSONArray("cookieInfo").getJSONObject(0).getString("ut1"));
	}
}
