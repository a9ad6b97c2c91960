/*
 * Checks how MacroReplacer expands ^(...) macros in parameter values from retargeting data and
 * query parameters. The data is built with 7L for pixel 5, and the same 7L is passed to the
 * replacer.
 */
package com.telrinia.webutils.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrinia.webutils.cookie.retargeting.RetargetingCookieData;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieUtils;
import com.telrinia.webutils.cookie.retargeting.udb.UqlUtils;
import com.telrinia.webutils.yahoo.YahooDataDecryptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class MacroReplacerTest {

	@BeforeClass
	public static void udbOff() {
		// Empty properties configure UqlUtils once before any test runs.
		UqlUtils.configure(new Properties());
	}

	@Test
	public void expandsRetargetingAndQueryMacros() throws Exception {
		Map<Integer, String> values = new HashMap<Integer, String>();
		values.put(1, "red");
		RetargetingCookieData cookie = RetargetingCookieUtils.updateRetargetingData(null, 7L, 5, values);
		// Fixing the timestamp makes ^(t_rt_5_pxts) expand to 1234.
		cookie.findData(7L, 5).setTimestamp(1234L);

		HashMap<String, String> params = new HashMap<String, String>();
		// pxid gives 5, ut1 gives "red" from value key 1, pxts gives the timestamp, and ut2, never
		// set, gives an empty string.
		params.put("rt", "p=^(t_rt_5_pxid)&c=^(t_rt_5_ut1)&t=^(t_rt_5_pxts)&n=^(t_rt_5_ut2)");
		// t_qp_kw takes the query's kw value, t_qp_yud:yzip takes the yzip field of the encrypted
		// yud parameter, and a missing parameter expands to empty.
		params.put("q", "kw=^(t_qp_kw)&zip=^(t_qp_yud:yzip)&none=^(t_qp_missing)");
		// A macro with no closing parenthesis is left as written.
		params.put("open", "x=^(t_rt_5_ut1");
		params.put("plain", "v");
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("kw", "shoes");
		query.put("yud", YahooDataDecryptor.encrypt("yzip=95054&yyob=1949"));

		HashMap<String, String> out = MacroReplacer.replaceMacroValue(params, cookie, 7L, "user", query);
		assertEquals("p=5&c=red&t=1234&n=", out.get("rt"));
		assertEquals("kw=shoes&zip=95054&none=", out.get("q"));
		assertEquals("x=^(t_rt_5_ut1", out.get("open"));
		assertEquals("v", out.get("plain"));

		// ignoring a kind leaves its macros in place, and without any macro the result is null
		out = MacroReplacer.replaceMacroValue(params, cookie, 7L, "user", query, true, false);
		assertEquals("p=^(t_rt_5_pxid)&c=^(t_rt_5_ut1)&t=^(t_rt_5_pxts)&n=^(t_rt_5_ut2)", out.get("rt"));
		HashMap<String, String> plain = new HashMap<String, String>();
		plain.put("plain", "v");
		assertNull(MacroReplacer.replaceMacroValue(plain, cookie, 7L, "user", query));

		// without a pixel list the default pixel is used: text after the macro is no list
		HashMap<String, String> noList = new HashMap<String, String>();
		noList.put("rt", "p=^(t_rt_pxid)|8_x");
		// The bare pxid and pxts macros resolve to pixel 5, the only pixel stored.
		assertEquals("p=5|8_x", MacroReplacer.replaceMacroValue(noList, cookie, 7L, "user", query).get("rt"));
		noList.put("rt", "t=^(t_rt_pxts)|8_x");
		assertEquals("t=1234|8_x", MacroReplacer.replaceMacroValue(noList, cookie, 7L, "user", query).get("rt"));
	}

	@Test
	public void withoutPixelDataMacrosBecomeEmpty() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("rt", "a^(t_rt_9_ut1)b^(t_rt_pxid)");
		// With null cookie data, both the numbered and the bare retargeting macros expand to empty
		// strings.
		assertEquals("ab", MacroReplacer.replaceMacroValue(params, null, 7L, "user", new HashMap<String, String>()).get("rt"));
	}
}
