/*
 * Keeps a per-user list of advertiser/campaign counters that travels in a cookie. parseCookie
 * decodes the cookie into a list with the most recently updated pair at the head. updateCookie
 * raises one pair's count, moves that pair to the head, caps the list and re-encodes it.
 * getUserFrequency reads a count and changes nothing. updateCookie changes the list it is given in
 * place.
 */
package com.telrinia.webutils.cookie.uf;

import com.telrinia.webutils.cookie.CookieUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class UFCookieHelper {
	
	static final int MAX_RET_DATA = 50;
	private static Logger log = Logger.getLogger(UFCookieHelper.class);

	public static UFCookieData updateCookie(LinkedList<UFData> ufDataList, int advertiserId, int campId){
		
		String cookieVal = "";
		int uf = 0;
		
		try{
			UFData ufData = new UFData(advertiserId, campId, 0);
			// indexOf relies on UFData.equals, which ignores frequency, so a probe built with 0
			// finds the stored entry for the pair.
			int idx = ufDataList.indexOf(ufData);
			if(idx > -1){
				ufData = ufDataList.get(idx);
				ufDataList.remove(idx);
			}
			uf = ufData.increment();
			// Trimming before addFirst keeps at most 50 entries: a full list of 50 drops its tail
			// to 49, then the updated pair makes 50 again.
			while(ufDataList.size() >= MAX_RET_DATA)
				ufDataList.removeLast();
			ufDataList.addFirst(ufData);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Entries are written oldest first, so the head lands last in the bytes; parseCookie's
			// addFirst then restores the same order.
			Iterator<UFData> iter = ufDataList.descendingIterator();
			while(iter.hasNext()){
				UFData data = iter.next();
				data.getByteArrayOutputStream().writeTo(buffer);
			}
			cookieVal = CookieUtils.encodeString(buffer.toByteArray());
		}
		catch(IOException e){
			// The list and uf already hold the update at this point.
			cookieVal = "";
		}
		
		return new UFCookieData(cookieVal, uf);
	}	
	
	public static int getUserFrequency(LinkedList<UFData> ufDataList, int advId, int campId){
		
		int uf = -1;
		UFData ufData = new UFData(advId, campId, 0);
		// An unseen pair gives -1, while a stored pair can report 0.
		int idx = ufDataList.indexOf(ufData);
		if(idx > -1){
			ufData = ufDataList.get(idx);
			uf = ufData.getFrequency();
		}
		
		return uf;
	}	
	
	public static LinkedList<UFData> parseCookie(String cookie){
		
		LinkedList<UFData> retDataLL = new LinkedList<UFData>();

		try{
			if (cookie == null || cookie.isEmpty()) return retDataLL;
			
			byte[] decodedString = CookieUtils.decodeString(cookie);
			
			for(int ci = 0; ci < decodedString.length - 1; ) {

				int advId = CookieUtils.readInt(decodedString, ci);
				ci += 4;
				int campId = CookieUtils.readInt(decodedString, ci);
				ci += 4;
				int freq = CookieUtils.readInt(decodedString, ci);
				ci += 4;
				
				retDataLL.addFirst(new UFData(advId, campId, freq));
			}
		}
		catch(IOException e){
			// Entries parsed before the failure are still returned.
			log.error("Exception caught during parsing cookie", e);
		} catch (RuntimeException e) {
			log.error("Exception caught during parsing cookie", e);
		}
		
		return retDataLL;
	}


}
