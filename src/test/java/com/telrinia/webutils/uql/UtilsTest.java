/*
 * Exercises Utils.applyDeltas on pixels built by two helpers. Each pixel starts with UT1 = "a" and
 * a last-applied time of 1000 ms, and each delta carries one UT value and a record-update time.
 * Plain deltas newer than that time are merged at once. Deltas holding ^(...) macros stay pending
 * until their added time is at least the interval (the second argument, in ms) old. They are then
 * expanded from the pixel's own values and removed.
 */
package com.telrinia.webutils.uql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.oggifinogi.udb.management.model.CookiesData;
import com.oggifinogi.udb.management.model.Delta;
import com.oggifinogi.udb.management.model.PixelData;
import com.oggifinogi.udb.management.model.UTIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

	/**
	 * The record update is given in epoch milliseconds; passing null as the added time lets the
	 * test check that applyDeltas stamps one.
	 */
	static Delta delta(long recordUpdate, Date added, UTIndex index, String value) {
		Delta d = new Delta();
		d.setLastRecordUpdate(new Date(recordUpdate));
		d.setLastDeltaAdded(added);
		Map<UTIndex, String> values = new HashMap<UTIndex, String>();
		values.put(index, value);
		d.setUtValues(values);
		return d;
	}

	static PixelData pixel(Delta... deltas) {
		PixelData pd = new PixelData();
		pd.setPixelId(5);
		Map<UTIndex, String> values = new HashMap<UTIndex, String>();
		values.put(UTIndex.UT1, "a");
		pd.setUtValues(values);
		pd.setLastDeltaApplied(new Date(1000));
		pd.setDeltas(new ArrayList<Delta>(Arrays.asList(deltas)));
		return pd;
	}

	@Test
	public void appliesPlainDeltasAndKeepsNewMacroDeltas() {
		Delta macro = delta(3000, null, UTIndex.UT3, "^(t_rt_ut1),x");
		// The 500 ms delta is older than the pixel's 1000 ms applied time, so its "ignored" value
		// must not end up in UT2.
		PixelData pd = pixel(delta(2000, null, UTIndex.UT2, "b"), macro, delta(500, null, UTIndex.UT2, "ignored"));

		PixelData out = new Utils().applyDeltas(pd, 60000);
		assertEquals("a", out.getUtValues().get(UTIndex.UT1));
		assertEquals("b", out.getUtValues().get(UTIndex.UT2));
		assertEquals(Arrays.asList(macro), out.getDeltas());
		// A macro delta that had no added time is given one here, and its wait for the interval is
		// counted from that time.
		assertNotNull(macro.getLastDeltaAdded());
		// The last event follows the newest record update, 3000 ms, rather than the applied time.
		assertEquals(new Date(3000), out.getLastEvent());

		// within the interval the macro delta stays
		out = new Utils().applyDeltas(out, 60000);
		assertEquals(Arrays.asList(macro), out.getDeltas());
	}

	@Test
	public void appliesMacroDeltasOnceTheIntervalHasPassed() {
		Date longAgo = new Date(System.currentTimeMillis() - 120000);
		// Both deltas were added two minutes ago, past the 60 s interval; the 900 ms delta also
		// predates the pixel's 1000 ms applied time.
		CookiesData cd = new CookiesData(new Date(), "u", 7, new ArrayList<PixelData>(Arrays.asList(
				pixel(delta(3000, longAgo, UTIndex.UT3, "^(t_rt_ut1),^(t_rt_ut4)"), delta(900, longAgo, UTIndex.UT3, "old")))));

		PixelData out = new Utils().applyDeltas(cd, 60000).getPixels().get(0);
		// The macro ^(t_rt_ut1) takes UT1's "a". The pixel has no UT4, and the whole expression is
		// still expected to give just "a".
		assertEquals("a", out.getUtValues().get(UTIndex.UT3));
		assertEquals("a", out.getUtValues().get(UTIndex.UT1));
		// After merging, the applied time moves up to the newest merged record update, 3000 ms.
		assertEquals(new Date(3000), out.getLastDeltaApplied());
		assertEquals(0, out.getDeltas().size());

		// a macro delta whose age equals the interval is merged, not lost
		out = new Utils().applyDeltas(pixel(delta(3000, new Date(), UTIndex.UT3, "^(t_rt_ut1)")), 0);
		assertEquals("a", out.getUtValues().get(UTIndex.UT3));
		assertEquals("a", out.getUtValues().get(UTIndex.UT1));
		assertEquals(0, out.getDeltas().size());

		// a macro name shorter than the prefix becomes empty
		out = new Utils().applyDeltas(pixel(delta(3000, longAgo, UTIndex.UT3, "x^(ab)")), 0);
		assertEquals("x", out.getUtValues().get(UTIndex.UT3));
	}
}
