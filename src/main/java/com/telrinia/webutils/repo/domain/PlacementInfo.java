package com.telrinia.webutils.repo.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * URLs are grouped first by ad type, then by log type. adTypeMap is null until the first add, so
 * getAdTypeMap may return null.
 */
public class PlacementInfo {
	public static final String DEFAULT_ADTYPE = "DEFAULT";
	private String id;
	private String type;
	private String campId;
	private Map<String, Map<LogsType, List<String>>> adTypeMap = null;
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the campId
	 */
	public String getCampId() {
		return campId;
	}
	/**
	 * @param cmpid the campId to set
	 */
	public void setCampId(String cmpid) {
		this.campId = cmpid;
	}
	/**
	 * @return the adTypeMap
	 */
	public Map<String, Map<LogsType, List<String>>> getAdTypeMap() {
		return adTypeMap;
	}
	/**
	 * @param adType the ad type, DEFAULT_ADTYPE when null or empty
	 * @param map the urls per log type for this ad type
	 */
	public void addAdTypeMap(String adType, Map<LogsType, List<String>> map) {
		// A null or empty ad type is stored under DEFAULT_ADTYPE, so "" and null share one entry.
		if (adType == null || adType.isEmpty()) {
			adType = DEFAULT_ADTYPE;
		}
		if (this.adTypeMap == null) {
			this.adTypeMap = new HashMap<String, Map<LogsType,List<String>>>();
		}
		// Replaces the whole URL map for this ad type, including URLs added earlier through
		// addUrl.
		this.adTypeMap.put(adType, map);
	}
	
	/**
	 * Appends one URL and keeps duplicates. The inner map and list are created when missing.
	 */
	public void addUrl(String adType, LogsType type, String url) {
		if (adType == null || adType.isEmpty()) {
			adType = DEFAULT_ADTYPE;
		}
		
		if (this.adTypeMap == null) {
			this.adTypeMap = new HashMap<String, Map<LogsType,List<String>>>();
		}
		
		Map<LogsType, List<String>> urlMap = this.adTypeMap.get(adType);
		if (urlMap == null) {
			urlMap = new HashMap<LogsType, List<String>>();
		}
		List<String> urlList = urlMap.get(type);
		if (urlList == null) {
			urlList = new ArrayList<String>();
		}
		urlList.add(url);
		// These puts attach a newly created list or map. Without them a first URL for a type or ad
		// type would be lost.
		urlMap.put(type, urlList);
		this.adTypeMap.put(adType, urlMap);
	}
	
	@Override
	public String toString() {
		StringBuffer urlDetails = new StringBuffer();
		if (this.adTypeMap != null) {
			Set<String> adTypeSet = this.adTypeMap.keySet();
			for (String at : adTypeSet) {
				Map<LogsType, List<String>> urlMap = this.adTypeMap.get(at);
				if (urlMap != null) {
					urlDetails.append(at + " OOB Urls = ");
					Set<LogsType> types = urlMap.keySet();
					for (LogsType t : types) {
						List<String> urls = urlMap.get(t);
						if (urls != null) {
							urlDetails.append(t.name() + "=");
							for (String u : urls) {
								urlDetails.append(u + " ");
							}
							urlDetails.append(".");
						}
					}
				}
			}
		}
		return "PlacementInfo : " + id + " "+ type + " " + campId + " " + urlDetails.toString();
	}

}
