package com.telrinia.webutils.udb;

import com.telrinia.utils.strings.Base64;
import com.telrinia.webutils.cookie.CookieUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for partner id synchronisation. They keep per-partner last-sync times in one
 * cookie and build partner sync URLs from the loaded configuration. All state is static and shared
 * by every caller.
 */
public class ServerToServerCookieUtils
{
	private static final String PARTNER_SYNC_INFO_COOKIE_NAME = "epi";
	/**
	 * Changing this through setCookieName affects all later cookie reads and writes.
	 */
	private static String partnerSyncInfoCookieName = PARTNER_SYNC_INFO_COOKIE_NAME;
	
	private static PartnerConfiguration partnerConfig = null;
	
	public static void setCookieName(String name)
	{
		// Null or blank names are ignored, so the cookie name never becomes empty.
		if(name == null || "".equals(name.trim()))
			return;
		partnerSyncInfoCookieName = name;
	}
	
	public static void init(String filePath) throws IOException
	{
		init(new File(filePath));
	}
	
	public static void init(File file) throws IOException
	{
		// Replaces the configuration for all callers. If loading throws, the previous
		// configuration stays.
		partnerConfig = new PartnerConfiguration(file);
	}
	
	public static PartnerConfigurationData getPartnerConfiguration(String partnerId)
	{
		if(!isInitialized())
		{
			return null;
		}
		return partnerConfig.getMapping(partnerId);
	}
	
	public static boolean isInitialized()
	{
		return partnerConfig != null && partnerConfig.getAllPartnerConfigurationData() != null;
	}
	
	/**
	 * Records the current epoch milliseconds under partnerName and keeps the other partners'
	 * entries. The cookie is rewritten with a 30-day max age (60*60*24*30 = 2,592,000 seconds).
	 */
	public static void updateParnterSyncCookie(HttpServletRequest request, HttpServletResponse response, String partnerName, String partnerId)
	{
		// Get the cookie from the request and parse it
		Map<String, String> parsedCookieValues = parseIdSyncCookie(request);
		// Now add this data about the partner to the cookie
		parsedCookieValues.put(partnerName, (Calendar.getInstance().getTimeInMillis()) + "");
		// Add the updated cookie to the response
		CookieUtils.setCookie(response, partnerSyncInfoCookieName, convertToIdSyncCookie(parsedCookieValues), CookieUtils.getDomainName(request), 60*60*24*30, true);
	}
	
	public static String getPartnerIdSynchronizationUrl(String partnerId, String userId,
			                                            String redirectUrl, boolean ensembleInit)
	{
		if(!isInitialized())
		{
			return null;
		}
		redirectUrl = computeRedirectUrl(redirectUrl);
		String redirectUrlEnc = encodeValue(redirectUrl);
		String userIdEnc = encodeValue(userId);
		
		// Upper-cased to match the configuration keys.
		return getPartnerIdSynchronizationUrl(partnerId.toUpperCase(), userId, userIdEnc, redirectUrl, redirectUrlEnc, ensembleInit);
	}
		
	private static String getPartnerIdSynchronizationUrl(String partnerId, String userId, String userIdEnc,
            String redirectUrl, String redirectUrlEnc, boolean ensembleInit)
	{
		if(!isInitialized())
		{
			return null;
		}
		PartnerConfigurationData pcd = partnerConfig.getMapping(partnerId);

		// If the partner sync is enabled and if either we are not in the ensemble init or
		// the ensemble init is enabled for the partner, then perform the corresponding
		// partner sync.
		if(pcd != null && pcd.isEnable() && pcd.isIdSync() && (!ensembleInit || pcd.isIdSyncInit()))
		{
			String partnerUrl = pcd.getIdSyncUrl();
			// Make substitutions here
			if(partnerUrl != null && !"".equals(partnerUrl.trim()))
			{
				// Each pattern includes the closing parenthesis, so ^(t_td_userid) never matches
				// inside ^(t_td_useridenc). quoteReplacement keeps any $ or \ in the values
				// literal.
				partnerUrl = partnerUrl.replaceAll("\\^\\(t_td_userid\\)", Matcher.quoteReplacement(userId));
				partnerUrl = partnerUrl.replaceAll("\\^\\(t_td_useridenc\\)", Matcher.quoteReplacement(userIdEnc));
				partnerUrl = partnerUrl.replaceAll("\\^\\(t_td_udbPartnerIdUrl\\)", Matcher.quoteReplacement(redirectUrl));
				partnerUrl = partnerUrl.replaceAll("\\^\\(t_td_udbPartnerIdUrlenc\\)", Matcher.quoteReplacement(redirectUrlEnc));
			}
			
			return partnerUrl;
		}
		
		// No sync URL
		return null;
	}
	
	/**
	 * Always appends "?cmd=S2SID&". For example, "/udb" becomes "/udb?cmd=S2SID&", and null gives
	 * the bare query.
	 */
	private static String computeRedirectUrl(String redirectUrl)
	{
		// Compute the redirect URL to be used
		if(redirectUrl != null)
		{
			return redirectUrl + "?cmd=S2SID&";
		}
		else
		{
			return "?cmd=S2SID&";
		}
	}
		
	/**
	 * Null gives an empty string. Form encoding turns spaces into "+".
	 */
	private static String encodeValue(String value)
	{
		String valueEnc = "";
		if(value != null){
			try 
			{
				valueEnc = URLEncoder.encode(value, "utf-8");
			} 
			catch (UnsupportedEncodingException ex) 
			{
				// Ignore this since we are unlikely to hit this
			}
		}
		return valueEnc;
	}
	
	/**
	 * Returns one URL for each configured partner that needs syncing and has an enabled sync URL.
	 * Returns an empty array when uninitialized. The order follows HashMap iteration and is
	 * unspecified.
	 */
	public static String[] findMissingPartnerIdSynchronizationUrls(HttpServletRequest request, String userId, String redirectUrl, boolean ensembleInit)
	{
		if(!isInitialized())
		{
			return new String[0];
		}
		ArrayList<String> retVal = new ArrayList<String>();
		// Parse the cookie
		
		Map<String, String> values = parseIdSyncCookie(request); 
		
		// Compute the redirect URL to be used
		redirectUrl = computeRedirectUrl(redirectUrl);
		String redirectUrlEnc = encodeValue(redirectUrl);
		String userIdEnc = encodeValue(userId);
		
		// Compare the cookie values 
		Iterator<String> partnerKeys = partnerConfig.getAllPartnerConfigurationData().keySet().iterator();
		while(partnerKeys.hasNext()) 
		{
			// Run through each of the partners and see if there is a need to perform
			// a synchronization.
			String key = partnerKeys.next();
			PartnerConfigurationData pcd = partnerConfig.getMapping(key);
			String currentTimeStr = values.get(key);
			// An unparseable timestamp counts as 0.
			long timestamp = 0;
			if(currentTimeStr != null)
			{
				try{
					timestamp = Long.parseLong(currentTimeStr);
				} catch (NumberFormatException ex) {
					// Ignore this error and just assume timestamp of 0
				}
			}
			
			long currTime = Calendar.getInstance().getTimeInMillis();
			
			// A partner with no entry in the cookie always qualifies, and so does one last synced
			// more than its interval in days ago or before its reset time.
			if(currentTimeStr == null || ((currTime - timestamp) > (24L*60*60*1000*pcd.getIdSyncInterval())) || timestamp < pcd.getIdSyncResetTimeInMillis())
			{
				// There is a need to sync with this partner. Perform this synchronization 
				// if needed
				String partnerUrl = getPartnerIdSynchronizationUrl(key, userId, userIdEnc, redirectUrl, redirectUrlEnc, ensembleInit);
				if(partnerUrl != null)
				{
					retVal.add(partnerUrl);
				}
			}
		}
		
		return retVal.toArray(new String[retVal.size()]);
	}
	
	/**
	 * The cookie value is Base64 of "name:millis" pairs joined by commas, for example
	 * "A:100,B:200". Entries without ':' are dropped, and parts after the second ':' are ignored.
	 * A missing or empty cookie gives an empty, mutable map.
	 */
	private static Map<String, String> parseIdSyncCookie(HttpServletRequest request)
	{
		// Get the cookie
		Cookie cookie = CookieUtils.getCookie(request, partnerSyncInfoCookieName);
		String cookieValue = cookie != null ? cookie.getValue() : null;
		String decodedCookieValue = (cookieValue != null && !"".equals(cookieValue)) ? Base64.decodeString(cookieValue) : null;
		String cookieValues[] = decodedCookieValue != null ? decodedCookieValue.split(",") : new String[0];
		
		Map<String, String> parsedCookieValues = new HashMap<String, String>();
		
		for(String s : cookieValues)
		{
			String[] values = s.split(":");
			if(values.length >= 2)
			{
				parsedCookieValues.put(values[0], values[1]);
			}
		}
		
		return parsedCookieValues;
	}
	
	/**
	 * Inverse of parseIdSyncCookie. Names containing ',' or ':' do not survive a round trip.
	 */
	private static String convertToIdSyncCookie(Map<String, String> values)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = values.keySet().iterator();
		boolean first = true;
		while(keys.hasNext())
		{
			String key = keys.next();
			if(!first)
			{
				sb.append(",");
			}
			else
			{
				first = false;
			}
			
			sb.append(key);
			sb.append(":");
			sb.append(values.get(key));
		}
		
		return Base64.encodeString(sb.toString());
	}
	
	public static Map<String, String> lookup(String userid, int advertiserid, int pixelid)
	{
		return null;
	}
}
