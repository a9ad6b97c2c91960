package com.telrinia.webutils.cookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetargetCookieUtilsTest {

	@Test
	public void roundTripsTwoPixels() throws Exception {
		String cookie = RetargetCookieUtils.updateRegargetingCookie(null, 7L, 1, "red".toCharArray(), null, "x".toCharArray());
		cookie = RetargetCookieUtils.updateRegargetingCookie(cookie, 7L, 2, "blue".toCharArray(), "L".toCharArray(), null);

		RetargetingData first = RetargetCookieUtils.getAdvPixelData(7L, 1, cookie);
		assertEquals("red", first.getV1String());
		assertEquals("", first.getV2String());
		assertEquals("x", first.getV3String());
		assertEquals("L", RetargetCookieUtils.getAdvPixelData(7L, 2, cookie).getV2String());
		assertArrayEquals(new int[] {2, 1}, RetargetCookieUtils.getAllAdvPixelIds(7L, cookie));
	}
}
