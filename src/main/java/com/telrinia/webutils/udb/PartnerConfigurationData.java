/*
 * Holds the settings read for one partner, filled in field by field through setters by the XML
 * handler. The one derived value is the reset time in milliseconds, which is recomputed each time
 * the reset date text is set.
 */
package com.telrinia.webutils.udb;

import java.text.SimpleDateFormat;

public class PartnerConfigurationData
{
	private boolean enable;
	private boolean idSync;
	private boolean idSyncInit;
	private String idSyncUrl;
	private String idSrc;
	/**
	 * The parser sets this to Integer.MAX_VALUE when the attribute is missing or not a number.
	 */
	private int idSyncInterval;
	private String idSyncResetDateStr;
	/**
	 * Kept in step with idSyncResetDateStr by its setter; 0 means there is no usable reset date.
	 */
	private long idSyncResetTimeInMillis;
	
	private String partnerId;
	private String dataSrc;
	private String campaignIdParamName;
	private String pixelIdParamName;
	private String userIdParamName;
	private String ensembleUserIdParamName;
	
	public PartnerConfigurationData() {
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isIdSync() {
		return idSync;
	}

	public void setIdSync(boolean idSync) {
		this.idSync = idSync;
	}

	public boolean isIdSyncInit() {
		return idSyncInit;
	}

	public void setIdSyncInit(boolean idSyncInit) {
		this.idSyncInit = idSyncInit;
	}

	public String getIdSyncUrl() {
		return idSyncUrl;
	}

	public void setIdSyncUrl(String idSyncUrl) {
		this.idSyncUrl = idSyncUrl;
	}

	public String getIdSrc() {
		return idSrc;
	}

	public void setIdSrc(String idSrc) {
		this.idSrc = idSrc;
	}

	public int getIdSyncInterval() {
		return idSyncInterval;
	}

	public void setIdSyncInterval(int idSyncInterval) {
		this.idSyncInterval = idSyncInterval;
	}

	public String getIdSyncResetDateStr() {
		return idSyncResetDateStr;
	}

	public void setIdSyncResetDateStr(String idSyncResetDateStr) {
		this.idSyncResetDateStr = idSyncResetDateStr;
		// Null, empty or blank text, such as "  ", gives 0 without attempting a parse.
		if(this.idSyncResetDateStr != null && !"".equals(this.idSyncResetDateStr.trim()))
		{
			try
			{
				// The yyyy-MM-dd pattern yields midnight at the start of that day in the JVM
				// default time zone. A new format object is created on each call.
				idSyncResetTimeInMillis = new SimpleDateFormat("yyyy-MM-dd").parse(this.idSyncResetDateStr).getTime();
			}
			catch(Throwable t)
			{
				// Any parse failure, such as text that does not begin in yyyy-MM-dd form, leaves
				// the time at 0 while the raw string is still stored.
				idSyncResetTimeInMillis = 0;
			}
		}
		else
		{
			idSyncResetTimeInMillis = 0;
		}
	}

	public long getIdSyncResetTimeInMillis() {
		return idSyncResetTimeInMillis;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getDataSrc() {
		return dataSrc;
	}

	public void setDataSrc(String dataSrc) {
		this.dataSrc = dataSrc;
	}

	public String getCampaignIdParamName() {
		return campaignIdParamName;
	}

	public void setCampaignIdParamName(String campaignIdParamName) {
		this.campaignIdParamName = campaignIdParamName;
	}

	public String getPixelIdParamName() {
		return pixelIdParamName;
	}

	public void setPixelIdParamName(String pixelIdParamName) {
		this.pixelIdParamName = pixelIdParamName;
	}

	public String getUserIdParamName() {
		return userIdParamName;
	}

	public void setUserIdParamName(String userIdParamName) {
		this.userIdParamName = userIdParamName;
	}

	public String getEnsembleUserIdParamName() {
		return ensembleUserIdParamName;
	}

	public void setEnsembleUserIdParamName(String ensembleUserIdParamName) {
		this.ensembleUserIdParamName = ensembleUserIdParamName;
	}
}
