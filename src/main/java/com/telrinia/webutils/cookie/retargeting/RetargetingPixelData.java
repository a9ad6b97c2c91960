/*
 * Holds one pixel's advertiser id, pixel id, timestamp and indexed string values, and turns them
 * into a compact binary record and into JSON. writeObject builds the record with the big-endian
 * writeBytes helpers: a fixed header, then index/length/bytes triples, kept near 128 bytes. The
 * whole record is prefixed by a single length byte. readObject reads the same layout back in the
 * same order, using readInt and readLong, so any change to the field order must be made in both
 * methods.
 */
package com.telrinia.webutils.cookie.retargeting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the retargeting pixel data for a particular pixelId
 */
public class RetargetingPixelData implements Serializable {


	// PixelId of the retargeting data
	private int pixelId = -1;

	// Advertiser Id of the retargeting data
	private long advertiserId = -1;

	// Timestamp of retargeting data
	private long timestamp = -1L;

	/*
	* Array of values for this pixelId
	*/
	private String[] values = null;

    public int getPixelId() {
        return pixelId;
    }

    public void setPixelId(int pixelId) {
        this.pixelId = pixelId;
    }

    public long getAdvertiserId() {
        return advertiserId;
    }

    public void setAdvertiserId(long advertiserId) {
        this.advertiserId = advertiserId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * Checks only the upper bound, returning null when no values are set or the index is past the
     * end.
     */
    public String getValue(int i) {
        if (values != null && i < values.length) {
            return values[i];
        } else {
            return null;
        }
    }

    /**
     * Requires values to be set and i to lie within its length.
     */
    public void setValue(int i, String newVal) {
        values[i] = newVal;
    }

    /**
     * Writes the int as four bytes, most significant first; for example, 258 becomes 00 00 01 02,
     * since the byte cast keeps only the low eight bits.
     */
    public static void writeBytes(int num, ByteArrayOutputStream bos) {
    	for (int i = 0; i < 4; i++) {
    		bos.write((byte)((num >> (8* (3-i))) & 0xffff));
    	}
    }

    /**
     * Rebuilds an int from four bytes read most significant first, the inverse of writeBytes(int).
     */
    public static int readInt(ByteArrayInputStream bis) {
    	int retVal = 0;
    	int byteVal = 0;
    	for(int i = 0; i < 4; i++) {
    		byteVal = bis.read();
    		byteVal = byteVal << (8 * (3-i));
    		retVal = retVal | byteVal;
    	}
    	return retVal;
    }

    /**
     * Same layout as the int form, using eight bytes.
     */
    public static void writeBytes(long num, ByteArrayOutputStream bos) {
    	for (int i = 0; i < 8; i++) {
    		bos.write((byte)((num >> (8*(7-i))) & 0xffff));
    	}
    }

    /**
     * Rebuilds a long from eight bytes, most significant first, the inverse of writeBytes(long).
     */
    public static long readLong(ByteArrayInputStream bis) {
    	long retVal = 0;
    	long byteVal = 0;
    	for(int i = 0; i < 8; i++) {
    		byteVal = bis.read();
    		byteVal = byteVal << (8 * (7-i));
    		retVal = retVal | byteVal;
    	}
    	return retVal;
    }

    /**
     * Method to stream out the objects
     * @param myOos
     * @throws java.io.IOException
     */
    public void writeObject( ObjectOutputStream myOos ) throws IOException {
    	// Maximum total length is 128 bytes
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	int count = 0;

    	// The header is always 20 bytes: four for the pixel id, then eight each for the advertiser
    	// id and the timestamp.
    	writeBytes(pixelId, bos);
    	writeBytes(advertiserId, bos);
    	writeBytes(timestamp, bos);
    	if (values != null) {
    		byte[] stringBytes = null;
    		int    index       = -1;
    		for (int i = 0; i < values.length; i++) {
    			// A null value writes nothing, so its index is absent and readObject leaves that
    			// slot null.
    			if (values[i] == null) {
    				bos.flush();
    				continue;
    			}
    			stringBytes = values[i].getBytes("UTF-8");

    			// Each value costs an index byte, a length byte and its UTF-8 bytes. For example,
    			// at 20 bytes a 10-byte string gives 35, which is at most 128, so the record grows
    			// to 32.
    			if (stringBytes.length + 5 + bos.size() <= 128) {
    				index = i;
    				count++;
					bos.write(index);
    				int length = stringBytes.length;
    				bos.write(length);
    				bos.write(stringBytes);
    			} else {
    				// A value that does not fit is cut instead. At 100 bytes a 30-byte string
    				// gives 135, so only 21 bytes go out. If the result is negative the value is
    				// dropped, and the later values are still tried.
    				int availableLength = 128-bos.size()-5-2;
    				if (availableLength >= 0) {
    					index = i;
    					bos.write(index);
    					int length = availableLength;
    					// Cut before a UTF-8 continuation byte, so no character is split.
    					while (length > 0 && (stringBytes[length] & 0xC0) == 0x80) {
    						length--;
    					}
    					bos.write(length);
    					bos.write(stringBytes, 0, length);
    				}
    			}
    			bos.flush();
    		}
    	}
    	byte[] outputBytes = bos.toByteArray();
    	// The one-byte length prefix lets readObject read exactly this record and leave the stream
    	// at the next one.
    	myOos.writeByte(outputBytes.length);
    	myOos.write(outputBytes);

    }

    /**
     * Method to read in the objects
     * @param ois
     * @throws java.io.IOException
     */
    public void readObject( ObjectInputStream ois )
    		throws IOException, ClassNotFoundException {
    	// Reads the length byte and then exactly that many bytes, so records laid out one after
    	// another stay aligned.
    	int inputLength = ois.read();

    	byte[] input = new byte[inputLength];
    	ois.readFully(input);

    	ByteArrayInputStream bis = new ByteArrayInputStream(input);
		pixelId = readInt(bis);
    	advertiserId = readLong(bis);
    	timestamp = readLong(bis);

		int index;
		int valueLength;
		int maxIndex = -1;
		boolean eof = false;

		Map<Integer, String> valuesMap = new HashMap<Integer, String>();
		byte[] stringBytes;
    	// Reads index and length pairs until the record's bytes run out.
    	while(!eof) {
    		index = bis.read();
			if (index == -1) {
				eof = true;
				break;
			}
			if (index > maxIndex) {
				maxIndex = index;
			}
    		valueLength = bis.read();
			if (valueLength == -1) {
				eof = true;
				break;
			}
    		stringBytes = new byte[valueLength];
    		bis.read(stringBytes);
    		valuesMap.put(index, new String(stringBytes, "UTF-8"));
    	}
    	// The array is sized by the highest index seen, and skipped indices stay null. With no
    	// pairs, maxIndex stays -1, which gives an empty array.
    	values = new String[maxIndex + 1];
		Iterator<Integer> keys = valuesMap.keySet().iterator();
		while(keys.hasNext()) {
			int key = keys.next();
			values[key] = valuesMap.get(key);
		}
    }

	/**
	 * This method formats the data (RetargetingPixelData) as a JSON object
	 * Return Format:
	 *    {
	 *     "advertiserId": 10068,
	 *     "pixelId": 1000,
	 *     "ut0": "Green",
	 *     "ut1": "Large"
	 *     } 
	 *  
	 * @return	JSONObject
	 */

	public JSONObject formatDataAsJSON() {
		JSONObject json = new JSONObject();
		
		String[] utValues = getValues();
		String 	 utValueKey = "ut";
		String   utValue = null;
		int 	count = 0;
			
		int noOfUtValues = 0;
		
		if (utValues != null) {
			noOfUtValues = utValues.length;
		}
		
		try {
			json.put("advertiserId", getAdvertiserId());
			json.put("pixelId", getPixelId());
			// Keys are ut plus the index, and null entries are skipped. For example, values {"A",
			// null, "C"} give ut0 and ut2.
			for(count = 0; count < noOfUtValues; count++) {
				utValue = getValue(count);
				if (utValue != null) {
					String tmpKey = utValueKey + String.valueOf(count);
					json.put(tmpKey, utValue); 
				}
			}
		} catch (JSONException e) {
			/* No catch needed*/
		} catch (Exception e) {
			// No Catch needed
		}
		// If a put fails, the fields added so far are still returned.
		return json;
	}
	
}
