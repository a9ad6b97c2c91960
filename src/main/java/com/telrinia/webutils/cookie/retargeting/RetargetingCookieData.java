package com.telrinia.webutils.cookie.retargeting;

import com.telrinia.utils.data.SortedArraySet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to hold data from the cookie for Advertiser Retargeting.
 * It is a wrapper over 2 lists.  
 * data is used for data from the Cookie
 * udbData is used for users who do not possess a cookie, but are identified in the UDB.
 */
public class RetargetingCookieData implements Serializable {
	
	
	/**
	 * List for Data from the cookie
	 */
	private List<RetargetingPixelData> data = null;
	
	/**
	 * List for Data from the UDB.
	 */
	private List<RetargetingPixelData> udbData = null;
	
	/** 
	 * Flag to determine if UDB Data was applied or not 
	 */
	private boolean udbApplied = false;
	
	/**
	 * Flag to determine if there was a timeout in UDB fetch.
	 */
	private boolean udbTimeout = false;
	
	/**
	 * Initialize the lists
	 */
	public RetargetingCookieData() {
		// Both lists start empty and mutable, so the find methods and addData work on a fresh
		// instance without null checks.
		data = new ArrayList<RetargetingPixelData>();
		udbData = new ArrayList<RetargetingPixelData>();
	}
	
	public List<RetargetingPixelData> getData() {
		return data;
	}
	
	public List<RetargetingPixelData> getUdbData() {
		return udbData;
	}
	
	public void setData(List<RetargetingPixelData> data) {
		this.data = data;
	}
	
	public void setUdbData(List<RetargetingPixelData> data) {
		this.udbData = data;
	}
	
	/**
	 * Throws UnsupportedOperationException after writeObject has run, until pruneArray or setData
	 * replaces the fixed-size list that sortArray leaves.
	 */
	public void addData(RetargetingPixelData data) {
		this.data.add(data);
	}
	
	public void addUdbData(RetargetingPixelData data) {
		this.udbData.add(data);
	}

	public void setUdbApplied(boolean flag) {
		this.udbApplied = flag;
	}
	
	public boolean isUdbApplied() {
		return udbApplied;
	}
	
	public boolean isUdbTimeout() {
		return udbTimeout;
	}

	public void setUdbTimeout(boolean udbTimeout) {
		this.udbTimeout = udbTimeout;
	}
	
	/**
	 * Find the data for the given advertiser and pixelIds.
	 * this first looks in the udb Data.  And then it looks in the Cookie Data.
	 * @param advertiserId
	 * @param pixelId
	 * @return
	 */
	public RetargetingPixelData findData(long advertiserId, int pixelId) {
		// UDB entries are searched before cookie entries, so a UDB entry with the same advertiser
		// and pixel hides the cookie one. Returns null when neither list matches.
		RetargetingPixelData retVal = null;
		RetargetingPixelData tmp = null;
		Iterator<RetargetingPixelData> dataIt = null;
		dataIt = udbData.iterator();
		while(dataIt.hasNext()) {
			tmp = dataIt.next();
			if (tmp.getAdvertiserId() == advertiserId && tmp.getPixelId() == pixelId) {
				retVal = tmp;
				return retVal;
			}
		}
		dataIt = data.iterator();
		while(dataIt.hasNext()) {
			tmp = dataIt.next();
			if (tmp.getAdvertiserId() == advertiserId && tmp.getPixelId() == pixelId) {
				retVal = tmp;
				return retVal;
			}
		}
		return retVal;
	}

	/**
	 * Finds all data for the given advertiser Id.  This first looks in the udb data.  Then looks in teh cookie data.
	 * @param advertiserId
	 * @return
	 */
	public List<RetargetingPixelData> findData(long advertiserId) {
		return findData(advertiserId, null);
	}
	
	/**
	 * Finds all data for the given advertiser Id for the list of pixel
	 * Ids provided.  This first looks in the udb data.  Then looks in the cookie data.
	 * @param advertiserId
	 * @return
	 */
	public List<RetargetingPixelData> findData(long advertiserId, List<Integer> pixelIdsToSearch) {
		// A null or empty pixel list matches every pixel of the advertiser. The result lists UDB
		// matches before cookie matches.
		List<RetargetingPixelData> retVal = new ArrayList<RetargetingPixelData>();
		// Dont want to modify the arg passed in.
		List<Integer> pixelIds = null;
		
		// Work on a copy because matched ids are removed from it as they are found.
		if (pixelIdsToSearch != null) {
			pixelIds = new ArrayList<Integer>(pixelIdsToSearch);
		} else {
			pixelIds = new ArrayList<Integer>();
		}
		// Decided before matched ids are removed, so an exhausted list matches nothing more.
		boolean anyPixel = pixelIds.isEmpty();
		RetargetingPixelData tmp = null;
		Iterator<RetargetingPixelData> dataIt = null;
		dataIt = udbData.iterator();
		while(dataIt.hasNext()) {
			tmp = dataIt.next();
			if (tmp.getAdvertiserId() == advertiserId) {
				if (anyPixel ||
					pixelIds.contains(tmp.getPixelId())) {
					if (pixelIds != null && pixelIds.contains(tmp.getPixelId())) {
						pixelIds.remove(Integer.valueOf(tmp.getPixelId()));
					}
					retVal.add(tmp);
				}
			}
		}
		dataIt = data.iterator();
		while(dataIt.hasNext()) {
			tmp = dataIt.next();
			if (tmp.getAdvertiserId() == advertiserId) {
				if (anyPixel ||
						pixelIds.contains(tmp.getPixelId())) {
						if (pixelIds != null && pixelIds.contains(tmp.getPixelId())) {
							pixelIds.remove(Integer.valueOf(tmp.getPixelId()));
						}
						retVal.add(tmp);
					}
			}
		}
		// Callers get null, never an empty list, when nothing matches.
		if (retVal.size() == 0) {
			retVal = null;
		}
		return retVal;
	}
	
	/*
	 * Sort Array in descending order of Timestamp
	 */
	private void sortArray() {
		// Sorting - done in descending order of time stamp
		Comparator<RetargetingPixelData> comp = new Comparator<RetargetingPixelData>() {
			@Override
			public int compare(RetargetingPixelData retargetingPixelData, RetargetingPixelData retargetingPixelData1) {
				// A negative result puts the first argument earlier. Entries with timestamp -1 go
				// first, then newest to oldest, with ties in ascending pixel id, then advertiser id
				// order, so only the same entry compares equal. Example: timestamps 5, -1, 9 sort
				// as -1, 9, 5.
				final int lessThan = 1;
				final int greaterThan = -1;
				if ((retargetingPixelData.getTimestamp() == -1) && 
					(retargetingPixelData1.getTimestamp() == -1)) {
					return compareIds(retargetingPixelData, retargetingPixelData1);
				} else if (retargetingPixelData.getTimestamp() == -1) {
					return greaterThan;
				} else if (retargetingPixelData1.getTimestamp() == -1) {
					return lessThan;
				}
				long retVal = retargetingPixelData.getTimestamp() - retargetingPixelData1.getTimestamp();
				if (retVal < 0) {
					return lessThan;
				} else if (retVal > 0) {
					return greaterThan;
				} else {
					return compareIds(retargetingPixelData, retargetingPixelData1);
				}
			}

			private int compareIds(RetargetingPixelData retargetingPixelData, RetargetingPixelData retargetingPixelData1) {
				int byPixel = retargetingPixelData.getPixelId() - retargetingPixelData1.getPixelId();
				return byPixel != 0 ? byPixel : Long.compare(retargetingPixelData.getAdvertiserId(), retargetingPixelData1.getAdvertiserId());
			}
		};
		SortedArraySet<RetargetingPixelData> outData = new SortedArraySet<RetargetingPixelData>(comp);
		outData.addAll(data);
		// Arrays.asList gives a fixed-size list, so nothing can be added to data until it is
		// replaced.
		data = Arrays.asList(outData.toArray(new RetargetingPixelData[outData.size()]));
	}
	
	/*
	 * Prune Array to a newSize
	 * @param newSize
	 */
	public void pruneArray(int newSize) {
		// newSize must be between 0 and the current size, or subList throws. Copying into a new
		// ArrayList keeps the first newSize entries and makes data growable again.
		List<RetargetingPixelData> tmpData = new ArrayList<RetargetingPixelData>();
		tmpData.addAll(data.subList(0, newSize));
		data = tmpData;
	}

	/**
	 * Returns the size of {@Code data}. Ignores {@Code udbData}.
	 * @return
	 */
	public int size() {
		if (data == null) {
			return 0;
		} else {
			return data.size();
		}
	}

	/**
	 * Method to stream out the objects 
	 * @param oos
	 */
	public void writeObject(ObjectOutputStream oos) throws IOException {
		// Sorting first puts undated and newest entries at the front, and pruneArray keeps those
		// when the cookie is too long. Only the cookie list is written; udbData is never
		// serialized. These methods are public and take the stream as an argument, so Java's
		// default serialization does not call them; callers invoke them directly.
		sortArray();
		// write(int) stores one byte, so the count read back is the size modulo 256.
		oos.write(data.size());
		Iterator<RetargetingPixelData> pixelIt = data.iterator();
		while (pixelIt.hasNext()) {
			RetargetingPixelData tmp = pixelIt.next();
			tmp.writeObject(oos);
			oos.flush();
		}
		oos.flush();
	}
	
	/**
	 * Method to read in the objects
	 * @param ois
	 * @throws IOException
	 */
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// read() returns 0..255, or -1 at end of stream, in which case the loop adds nothing.
		// Entries are appended to whatever data already holds.
		int length = ois.read();
		for (int i = 0; i < length; i++) {
			RetargetingPixelData tmp = new RetargetingPixelData();
			tmp.readObject(ois);
			data.add(tmp);
		}
	}
	
	/**
	 * Finds all UDB data for the given advertiser Id.
	 * @param advertiserId
	 * @return
	 */
	private List<RetargetingPixelData> findUdbData(long advertiserId) {
		List<RetargetingPixelData> retVal = new ArrayList<RetargetingPixelData>();
		RetargetingPixelData tmp = null;
		Iterator<RetargetingPixelData> dataIt = null;
		try {
			dataIt = udbData.iterator();
			while(dataIt.hasNext()) {
				tmp = dataIt.next();
				// An advertiserId of -1 returns every UDB entry. Any exception leaves retVal as
				// built so far.
				if (advertiserId != -1 && tmp.getAdvertiserId() != advertiserId) {
					continue;
				}
				retVal.add(tmp);
			}
			if (retVal.size() == 0) {
				retVal = null;
			}
		} catch(Exception e) {
		}
		
		return retVal;
	}
	
	/**
	 * Finds all data from the Cookie for the given advertiser Id.
	 * @param advertiserId
	 * @return
	 */
	private List<RetargetingPixelData> findCookieData(long advertiserId) {
		List<RetargetingPixelData> retVal = new ArrayList<RetargetingPixelData>();
		RetargetingPixelData tmp = null;
		Iterator<RetargetingPixelData> dataIt = null;
		try {
			dataIt = data.iterator();
			while(dataIt.hasNext()) {
				tmp = dataIt.next();
				// Same -1 wildcard as findUdbData, applied to the cookie list.
				if (advertiserId != -1 && tmp.getAdvertiserId() != advertiserId) {
					continue;
				}
				retVal.add(tmp);
			}
			if (retVal.size() == 0) {
				retVal = null;
			}
		} catch(Exception e) {
		}
		return retVal;
	}

	/**
	 * This method formats the data (RetargetingCookieData) for
	 * advertiserid specified as JSON object. 
	 * Return Format:
	 *    {
	 *     "cookieInfo": [
	 *         {
	 *             "advertiserId": 10068,
	 *             "pixelId": 1000,
	 *             "ut0": "Green",
	 *             "ut1": "Large"
	 *         },
	 *         {
	 *             "advertiserId": 10068,
	 *             "pixelId": 1001,
	 *             "ut0": "Dark Green",
	 *             "ut1": "Large"
	 *         }
	 *     ],
	 *     "udbInfo": [
	 *         {
	 *             "advertiserId": 10068,
	 *             "pixelId": 1000,
	 *             "ut0": "Blue",
	 *             "ut1": "Small"
	 *         },
	 *         {
	 *             "advertiserId": 10068,
	 *             "pixelId": 1001,
	 *             "ut0": "Blue",
	 *             "ut1": "Small"
	 *         }
	 *     ]
	 *   }
	 *  
         * @param advertiserId
         * @return
         * @throws JSONException	
	 */
	public JSONObject formatDataAsJSON(long advertiserId) throws JSONException {
		JSONObject json = new JSONObject();
		List<RetargetingPixelData> cookieData = findCookieData(advertiserId);
		// This local hides the udbData field and may be null. Both arrays are always put, and are
		// empty when nothing matched.
		List<RetargetingPixelData> udbData = findUdbData(advertiserId);
		JSONArray jsonArrayCookieInfo = new JSONArray();
		JSONArray jsonArrayUdbInfo = new JSONArray();
		  
		try {
			if(cookieData != null) {
				for(RetargetingPixelData pxlData : cookieData) {
					jsonArrayCookieInfo.put(pxlData.formatDataAsJSON());
				}
			}
			if(udbData != null) {
				for(RetargetingPixelData pxlData : udbData) {
					jsonArrayUdbInfo.put(pxlData.formatDataAsJSON());
				}
			}
			json.put("cookieInfo", jsonArrayCookieInfo);
			json.put("udbInfo", jsonArrayUdbInfo);
		} catch (JSONException je) {
			throw je;
		} catch (Exception e) {
			throw new JSONException(e);
		}
		
		return json;
	}


}
