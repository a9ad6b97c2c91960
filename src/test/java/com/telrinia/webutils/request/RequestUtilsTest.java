/*
 * Checks that parseQueryString decodes values into a map, and that getParamValue returns one value
 * exactly as written, without decoding.
 */
package com.telrinia.webutils.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class RequestUtilsTest {

	@Test
	public void parsesQueryStrings() throws Exception {
		// The later a=2 replaces a=1, %20 becomes a space, and c= maps to an empty string.
		Map<String, String> params = RequestUtils.parseQueryString("a=1&b=x%20y&&c=&a=2");
		assertEquals("2", params.get("a"));
		assertEquals("x y", params.get("b"));
		assertEquals("", params.get("c"));
		// Input of only whitespace yields null rather than an empty map.
		assertNull(RequestUtils.parseQueryString("  "));

		assertEquals("x%20y", RequestUtils.getParamValue("a=1&b=x%20y&c=3", "b"));
		assertEquals("3", RequestUtils.getParamValue("a=1&c=3", "c"));
		// The name id has to match a whole parameter name, not the end of xid.
		assertEquals("2", RequestUtils.getParamValue("xid=1&id=2", "id"));
		assertNull(RequestUtils.getParamValue("a=1", "b"));
	}
}
