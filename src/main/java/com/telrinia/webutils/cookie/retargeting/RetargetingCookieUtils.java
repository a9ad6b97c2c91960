package com.telrinia.webutils.cookie.retargeting;

import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.strings.Base64;
import com.telrinia.webutils.cookie.retargeting.udb.UqlUtils;
import com.telrinia.webutils.encoding.StringZipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Builds and parses the retargeting cookie: the cookie list is serialized, zipped, then
 * Base64-encoded.
 */
public class RetargetingCookieUtils {
	
	
	/**
	 * Encodes {@Code data} as a cookie string, pruning entries until
	 * the encoded value is at most 2048 bytes.
	 * @param data
	 * @return
	 * @throws IOException
	 */
    public static String getCookieString(RetargetingCookieData data) throws IOException {
    	// A null argument yields an empty cookie string, not null.
    	if (data == null) {
    		return "";
    	}
    	byte[] streamValue = convertToStream(data);
    	// Prunes data in place, so the caller's object loses its trailing (oldest) entries.
    	// Example: 3000 bytes for 20 entries gives 4110/20 = 205 per entry, and 2805/205 = 13
    	// entries kept.
    	while (streamValue.length > 2048) {
    		// Number of records(int) that we can atmost fit in to 2K string = 2805/((streamValue.length*1.37)/data.size())
    		// 1.37 is the mark up number for base 64 encoding.
    		int approxDecodedSize = (int)(streamValue.length*1.37); 
    		int allowedSize = 2805/(approxDecodedSize/data.size());
    		// Forces at least one entry off on each pass, so the loop always shrinks and ends.
    		if (allowedSize >= data.size()) {
    			allowedSize = data.size() - 1;
    		}
			data.pruneArray(allowedSize);
    		streamValue = convertToStream(data);
    	}
    	// Base64 output is ASCII, so the string has one character per byte, at most 2048.
    	return new String(streamValue, "utf-8");
    }

	/**
	 * Converts {@Code data} to a byte array.
	 * @param data
	 * @return
	 * @throws IOException
	 */
	private static byte[] convertToStream(RetargetingCookieData data) throws IOException {

    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        data.writeObject(oos);
        oos.flush();
        oos.close();

        // Zip, then Base64; getRetargetingData undoes these steps in reverse order.
        byte[] zippedValue = StringZipper.zipBytesToBytes(bos.toByteArray());

        ByteArrayInputStream in = new ByteArrayInputStream(zippedValue);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64.encode(in, out);
        return out.toByteArray();
	}
	
	/**
	 * IOExceptions while reading streams and ClassNotFoundException
	 * @param cookie
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
    public static RetargetingCookieData getRetargetingData(String cookie) throws IOException, ClassNotFoundException {
    	RetargetingCookieData data = new RetargetingCookieData();
    	// A null or empty cookie gives an empty object rather than null. Only the cookie list is
    	// filled; udbData stays empty.
    	if (cookie == null || cookie.length() == 0) {
    		return data;
    	}
    	ByteArrayInputStream in = new ByteArrayInputStream(cookie.getBytes("utf-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64.decode(in, out);
		byte[] unzippedValue = StringZipper.unzipBytesToBytes(out.toByteArray());

		ObjectInputStream ois =  new ObjectInputStream(new ByteArrayInputStream(unzippedValue));
		data.readObject(ois);
    	return data;
    }
    
    /**
     * Updates the information contained within the current cookie.
     * If the values dont exist, then they are created.
     * They are updated if they exist.  The order in which data is added
     * is preserved in the cookie.
     * @param rtData
     * @param advertiserId
     * @param pixelId
     * @param values
     * @return
     */
    public static RetargetingCookieData updateRetargetingData(RetargetingCookieData rtData, long advertiserId, int pixelId, Map<Integer, String> values) {
    	if (rtData == null) {
    		rtData = new RetargetingCookieData();
    	}
    	// findData checks UDB entries first, so a matching UDB entry is updated in place and
    	// nothing is added to the cookie list. values must not be null.
    	RetargetingPixelData pData = rtData.findData(advertiserId, pixelId);
    	if (pData == null) {
    		pData = new RetargetingPixelData();
    		pData.setAdvertiserId(advertiserId);
    		pData.setPixelId(pixelId);
    		rtData.addData(pData);
    	}
    	// A fresh timestamp moves this entry to the front when the cookie is next written, so it
    	// survives pruning.
    	pData.setTimestamp(Calendar.getInstance().getTimeInMillis());
    	Set<Integer> keys = values.keySet();
    	// An empty map refreshes only the timestamp and keeps the existing values.
    	if (!keys.isEmpty()) {
    		Comparator<Integer> comp = new Comparator<Integer>() {
    			@Override
    			public int compare(Integer integer, Integer integer1) {
    				// Descending order, so first() is the largest key.
    				return -1 * (integer - integer1);
    			}
    		};
    		SortedArraySet<Integer> sortedKeys = new SortedArraySet<Integer>(comp);
    		sortedKeys.addAll(keys);
    		int maxValue = sortedKeys.first();
    		// The array is indexed by key, with gaps left null. Example: keys 0 and 3 give length
    		// 4, with entries 1 and 2 null.
    		String[] rtValues = new String[maxValue+1];
    		for (int i = 0; i <= maxValue; i++) {
    			rtValues[i] = values.get(i);
    		}
    		pData.setValues(rtValues);
    	}
    	return rtData;
    }

    /**
     * This method queries for advertiser pixel data from the cookie
     * and udb abstraction.
     * If pixel ids are given, the data of the first pixel id found is returned.
     * Otherwise a randomly selected entry for the advertiser is returned.
     *
     * @param advertiserId
     * @param userId
     * @param pixelIds - List of pixel Ids
     * @param data - Cookie data 
     * @return Data for the preferred pixelId, or a randomly selected entry
     * from the available entries
     * @throws IOException
     */
    public static RetargetingPixelData getAdvPixelData(
    		long advertiserId, String userId, List<Integer> pixelIds, RetargetingCookieData data) throws IOException {

    	RetargetingPixelData pixelData = null;
	  	// Runs before the null check and before any lookup below.
	  	UqlUtils.updateRetargetingData(data, userId, advertiserId);
    	if(data != null) {
	        if(pixelIds != null && !pixelIds.isEmpty()) {
	        	// Selecting advertiser data for the pixelId specified. 
	        	for (Iterator<Integer> idIt = pixelIds.iterator(); idIt.hasNext() && (pixelData == null);) {
	        		pixelData = data.findData(advertiserId, idIt.next().intValue());
	        	}
		    } else {
		    	List<RetargetingPixelData> pixelDataSet = data.findData(advertiserId);
		    	if(pixelDataSet != null && !pixelDataSet.isEmpty()) {
		    		pixelData = chooseRandom(pixelDataSet);
		    	} 
		    }
    	}
    	return pixelData;
    }
    
    private static RetargetingPixelData chooseRandom(List<RetargetingPixelData> dataList) {
    	RetargetingPixelData returnVal = null;
    	if(!dataList.isEmpty()) {
    		// Seeded from nanoTime on each call.
    		Random r = new Random(System.nanoTime());
    		// Select randomly from the available PixelId map
    		returnVal =  dataList.get(r.nextInt(dataList.size()));
    	}
    	return returnVal;
    }
	
}
