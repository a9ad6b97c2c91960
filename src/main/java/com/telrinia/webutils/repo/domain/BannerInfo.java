/*
 * Mutable bean filled by setters; name, title, client name and campaign name have no getters, so
 * only toString shows them, and isValid decides whether the banner is usable.
 */
package com.telrinia.webutils.repo.domain;

/**
 * One banner of an advertiser, optionally within a campaign.
 */
public class BannerInfo {
	private String clientId;
	private String clientName;
	private String campaignId;
	private String campaignName;
	private String name;
	private String adType;
	private String title;
	private String clickUrl;
	private String srcUrl;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	/**
	 * The index key needs the client id and ad type; serving needs the source and click URLs.
	 */
	public boolean isValid() {
		// The campaign id is not required. An empty string counts as missing, so a banner with
		// clickUrl "" and every other field set is invalid.
		return notEmpty(clientId) && notEmpty(adType) && notEmpty(srcUrl) && notEmpty(clickUrl);
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	@Override
	public String toString() {
		// Unset fields print as "null", since string concatenation turns a null reference into
		// that text.
		return "BannerInfo : " + clientId + " " + clientName + " " + campaignId + " " + campaignName + " " + name + " "
				+ adType + " " + title + " " + clickUrl + " " + srcUrl;
	}
}
