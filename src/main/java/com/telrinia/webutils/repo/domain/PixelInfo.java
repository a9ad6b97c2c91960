package com.telrinia.webutils.repo.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * lbwMap stays null until addLbw or setLbwMap is called, so getLbwMap may return null.
 */
public class PixelInfo {
	private int advertiserId;
	private int pxlId;
	private Map<LogsType, Integer> lbwMap = null;
	
	/**
	 * @return the advertiserId
	 */
	public int getAdvertiserId() {
		return advertiserId;
	}
	/**
	 * @param advertiserId the advertiserId to set
	 */
	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}
	/**
	 * @return the pxlId
	 */
	public int getPxlId() {
		return pxlId;
	}
	/**
	 * @param pxlId the pxlId to set
	 */
	public void setPxlId(int pxlId) {
		this.pxlId = pxlId;
	}
	/**
	 * @return the lbwMap
	 */
	public Map<LogsType, Integer> getLbwMap() {
		return lbwMap;
	}
	/**
	 * @param lbwMap the lbwMap to set
	 */
	public void setLbwMap(Map<LogsType, Integer> lbwMap) {
		this.lbwMap = lbwMap;
	}
	
	/**
	 * Creates the map on first use; a second call for the same type replaces the earlier weight.
	 */
	public void addLbw(LogsType type, int lbw) {
		if (this.lbwMap  == null ){
			lbwMap = new HashMap<LogsType, Integer>();
		}
		this.lbwMap.put(type, lbw);
	}

	@Override
	public String toString() {
		StringBuffer lbwDetails = new StringBuffer();
		// Without a map the LBW section is left out and only the ids are printed.
		if (this.lbwMap != null) {
			lbwDetails.append("LBW = ");
			Set<LogsType> types = this.lbwMap.keySet();
			for (LogsType t : types) {
				Integer w = this.lbwMap.get(t);
				if (w != null) {
					lbwDetails.append(t.name() + "=" + w + " ");
				}
			}
		}
		return "PixelInfo : " + advertiserId + " " + pxlId + " " + lbwDetails.toString();
	}

}
