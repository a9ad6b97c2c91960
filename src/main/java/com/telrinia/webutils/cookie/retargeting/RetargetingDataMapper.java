package com.telrinia.webutils.cookie.retargeting;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RetargetingDataMapper is a data mapper class used to store
 * the Retargeting Cookie data retrieved from the cookie and also
 * from the Universal Data Base.
 * 
 */
public class RetargetingDataMapper {

	private String userId = null;
	/**
	 * Defaults to 0, which formatDataAsJSON treats as unset.
	 */
	private long advertiserId; 
	private String cookieStr = null;
	private RetargetingCookieData cookieData = null;
			
	private String errorMessage = null;
	
	private static final Logger log = Logger.getLogger(RetargetingDataMapper.class);


	/**
	 * Gets User Id (UID) : UID is the identifier for which cookie data and UDB data is fetched
	 * @return UID
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Gets Advertiser Id (AD) : AD is the advertiser Id for which data is retrieved from UDB or in the cookie
	 * @return AD
	 */
	public long getAdvertiserId() {
		return advertiserId;
	}

	public void setAdvertiserId(long advertiserId) {
		this.advertiserId = advertiserId;
	}

	/**
	 * Gets Cookie in base64 encoded string
	 * @return
	 */
	public String getCookieStr() {
		return cookieStr;
	}
	
	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	/* 
	 * Gets Retargeting Cookie data. Includes retargeting Cookie data and UDB data 
	 * of the advertiser id specified.
	 */
	public RetargetingCookieData getCookieData() {
		return cookieData;
	}

	public void setCookieData(RetargetingCookieData cookieData) {
		this.cookieData = cookieData;
	}

	/**
	 * Gets error message
	 * @return
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * It formats the Retargeting mapper data into json object. 
	 * Return Format: 
	 * {
	 * "advertiserId":  10068,
	 * "cookieStr":     "        ",
	 * "retargetingData":  {
	 *	"cookieInfo": [
	 *	{
	 *	"advertiserId": 10068,
	 *	"pixelId": 1000,
	 *	"ut0": "Green",
	 *	"ut1": "Large"
	 *	},
	 *	{
	 *	"advertiserId": 10068,
	 *	"pixelId": 1001,
	 *	"ut0": "Dark Green",
	 *	"ut1": "Large"
	 *	}
	 *	],
	 *	"udbInfo": [
	 *	{
	 *	"advertiserId": 10068,
	 *	"pixelId": 1000,
	 *	"ut0": "Blue",
	 *	"ut1": "Small"
	 *	},
	 *	{
	 * 	"advertiserId": 10068,
	 * 	"pixelId": 1001,
	 * 	"ut0": "Blue",
	 * 	"ut1": "Small"
	 * 	}
	 * 	]
	 * 	},
	 * "userId":        "00000000-0000-0000-0000-000000000000"
	 * }
	 * 
	 * @return
	 */
	
	public JSONObject formatDataAsJSON() {
		JSONObject json 			 = new JSONObject();
		RetargetingCookieData cookieData = null;
		String  errorMsg = null;
		
       	String userId             = getUserId();
       	long advertiserId         = getAdvertiserId();
		String cookieStr          = getCookieStr();
		try {
		json.put("userId", userId);
		// 0 is the unset default, so the key is left out.
		if (advertiserId != 0) {
			json.put("advertiserId", advertiserId);
		}
		json.put("cookieStr", cookieStr);
		

		cookieData   = getCookieData();
		errorMsg     = getErrorMessage();
		
		// A separate try, so a failure building retargetingData is logged and the error message is
		// still added.
		try {
			if(cookieData != null) {
				// advertiserId is passed as is. Only -1 makes the lookup return every entry, so 0
				// matches only entries stored with advertiser id 0.
				json.put("retargetingData", cookieData.formatDataAsJSON(advertiserId));
			}
		} catch (JSONException je) {
			log.error("Exception in creating JSONObject for Retargeting Data  " + je.getMessage());
		}
		
		// Blank or whitespace-only messages are left out.
		if(errorMsg != null && errorMsg.trim().length() > 0) {
		    json.put("errorMessage", errorMsg);
		}
		
		} catch(JSONException e) {
			// Any JSON failure is logged, and the partly built object is still returned.
			log.error("Exception in creating JSONObject " + e.getMessage());
		}
				
		return json;
	}
	

}
