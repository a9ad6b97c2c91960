/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.management.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One pixel's UT values and the deltas not yet applied to them.
 */
public class PixelData {
	private int pixelId;
	private Map<UTIndex, String> utValues;
	private List<Delta> deltas;
	private Date lastDeltaApplied;
	private Date lastEvent;

	public int getPixelId() {
		return pixelId;
	}

	public void setPixelId(int pixelId) {
		this.pixelId = pixelId;
	}

	public Map<UTIndex, String> getUtValues() {
		return utValues;
	}

	public void setUtValues(Map<UTIndex, String> utValues) {
		this.utValues = utValues;
	}

	public List<Delta> getDeltas() {
		return deltas;
	}

	public void setDeltas(List<Delta> deltas) {
		this.deltas = deltas;
	}

	public Date getLastDeltaApplied() {
		return lastDeltaApplied;
	}

	public void setLastDeltaApplied(Date lastDeltaApplied) {
		this.lastDeltaApplied = lastDeltaApplied;
	}

	public Date getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(Date lastEvent) {
		this.lastEvent = lastEvent;
	}
}
