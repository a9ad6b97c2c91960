/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.management;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.management.model.CookiesData;
import com.oggifinogi.udb.management.model.Delta;
import com.oggifinogi.udb.management.model.PixelData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie records keyed by user id and advertiser id. Reads hand out copies and saves store
 * copies, so a caller's change reaches the store only through saveCookies.
 */
public class UDBManager {
	private final Map<String, CookiesData> store;
	private volatile boolean shutdown = false;

	UDBManager(Map<String, CookiesData> store) {
		this.store = store;
	}

	public void ensureTables() throws UDBException {
		checkOpen();
	}

	public List<CookiesData> getCookies(String userId) throws UDBException {
		checkOpen();
		List<CookiesData> result = new ArrayList<>();
		for (CookiesData cd : store.values()) {
			if (cd.getUserId().equals(userId)) {
				result.add(copy(cd));
			}
		}
		return result;
	}

	public CookiesData getCookies(String userId, int advertiserId) throws UDBException {
		checkOpen();
		CookiesData cd = store.get(key(userId, advertiserId));
		return cd == null ? null : copy(cd);
	}

	public void saveCookies(CookiesData cd) throws UDBException {
		checkOpen();
		store.put(key(cd.getUserId(), cd.getAdvertiserId()), copy(cd));
	}

	public void deleteCookiesData(CookiesData cd) throws UDBException {
		checkOpen();
		store.remove(key(cd.getUserId(), cd.getAdvertiserId()));
	}

	public void shutdown() {
		shutdown = true;
	}

	private void checkOpen() throws UDBException {
		if (shutdown) {
			throw new UDBException(new IllegalStateException("UDB manager is shut down"));
		}
	}

	private static String key(String userId, int advertiserId) {
		return userId + "|" + advertiserId;
	}

	private static CookiesData copy(CookiesData cd) {
		List<PixelData> pixels = new ArrayList<>();
		for (PixelData pd : cd.getPixels()) {
			PixelData p = new PixelData();
			p.setPixelId(pd.getPixelId());
			p.setUtValues(pd.getUtValues() == null ? null : new HashMap<>(pd.getUtValues()));
			p.setLastDeltaApplied(copy(pd.getLastDeltaApplied()));
			p.setLastEvent(copy(pd.getLastEvent()));
			if (pd.getDeltas() != null) {
				p.setDeltas(new ArrayList<Delta>());
				for (Delta d : pd.getDeltas()) {
					Delta c = new Delta();
					c.setUtValues(d.getUtValues() == null ? null : new HashMap<>(d.getUtValues()));
					c.setLastDeltaAdded(copy(d.getLastDeltaAdded()));
					c.setLastRecordUpdate(copy(d.getLastRecordUpdate()));
					p.getDeltas().add(c);
				}
			}
			pixels.add(p);
		}
		return new CookiesData(copy(cd.getLastUpdate()), cd.getUserId(), cd.getAdvertiserId(), pixels);
	}

	private static Date copy(Date d) {
		return d == null ? null : new Date(d.getTime());
	}
}
