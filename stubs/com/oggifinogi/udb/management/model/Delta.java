/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.management.model;

import java.util.Date;
import java.util.Map;

/**
 * A pending change of UT values.
 */
public class Delta {
	private Map<UTIndex, String> utValues;
	private Date lastDeltaAdded;
	private Date lastRecordUpdate;

	public Map<UTIndex, String> getUtValues() {
		return utValues;
	}

	public void setUtValues(Map<UTIndex, String> utValues) {
		this.utValues = utValues;
	}

	public Date getLastDeltaAdded() {
		return lastDeltaAdded;
	}

	public void setLastDeltaAdded(Date lastDeltaAdded) {
		this.lastDeltaAdded = lastDeltaAdded;
	}

	public Date getLastRecordUpdate() {
		return lastRecordUpdate;
	}

	public void setLastRecordUpdate(Date lastRecordUpdate) {
		this.lastRecordUpdate = lastRecordUpdate;
	}
}
