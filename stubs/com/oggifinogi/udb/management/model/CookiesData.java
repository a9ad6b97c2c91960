/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.management.model;

import java.util.Date;
import java.util.List;

/**
 * One user's retargeting pixels for one advertiser.
 */
public class CookiesData {
	private final Date lastUpdate;
	private final String userId;
	private final int advertiserId;
	private final List<PixelData> pixels;

	public CookiesData(Date lastUpdate, String userId, int advertiserId, List<PixelData> pixels) {
		this.lastUpdate = lastUpdate;
		this.userId = userId;
		this.advertiserId = advertiserId;
		this.pixels = pixels;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public String getUserId() {
		return userId;
	}

	public int getAdvertiserId() {
		return advertiserId;
	}

	public List<PixelData> getPixels() {
		return pixels;
	}
}
