package com.telrinia.webutils.cookie;

import com.telrinia.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Reads and rewrites the retargeting cookie. Decoded, it is a run of entries, each an 8-byte
 * advertiser id, a 4-byte pixel id and three values of up to VALUE_SIZE chars. Parsed lists keep
 * the newest entry first.
 */
public class RetargetCookieUtils {


    static final int MAX_RET_DATA = 50;
    static final int MAX_COOKIE_SIZE = 1904;
    /**
     * A line feed ends each value shorter than VALUE_SIZE, so no value may contain this byte.
     */
    static final char DELIM = (char) 10;
    static final int VALUE_SIZE = 20;



    /**
     * Updates the existing cookie string with a new pixel id data.
     * Returns a new encd cookie string.
     *
     *
     * @param cookie
     * @param advertiserId
     * @param pixId
     *
     * @return
     * @throws IOException
     */
    public static String updateRegargetingCookie(String           cookie,
                                                 long             advertiserId,
                                                 int              pixId,
                                                 char[]           value1,
                                                 char[]           value2,
                                                 char[]           value3
    ) throws IOException, RuntimeException {

        RetargetingData newData            = new RetargetingData(advertiserId, pixId, value1, value2, value3);

        LinkedList<RetargetingData> retDataLL   = parseRetargetingCookie(cookie);

        // Measured on the encoded string, before decoding. It is 0 for a null cookie.
        int cookieLen = cookie == null ? 0 : cookie.getBytes().length;
        int amountRemoved = 0;
        // An entry equal to newData is removed and newData goes to the head. Updating a pixel
        // therefore moves it to the front instead of adding a duplicate.
        if(retDataLL.contains(newData)){
            int indexOf = retDataLL.indexOf(newData);
            amountRemoved += retDataLL.get(indexOf).size();
            retDataLL.remove(newData);

            // Evicts from the tail, which holds the oldest entries, until cookieLen minus the
            // removed sizes is at most MAX_COOKIE_SIZE. removeLast throws NoSuchElementException
            // if the list empties before that.
            while ( MAX_COOKIE_SIZE < (cookieLen - amountRemoved)){
                amountRemoved += retDataLL.removeLast().size();
            }
            retDataLL.addFirst(newData);
        }else if (retDataLL.size() >= MAX_RET_DATA || (cookie != null && cookieLen >= MAX_COOKIE_SIZE)){
            // Leaves at most MAX_RET_DATA - 1 entries, so after addFirst the list holds no more
            // than 50.
            while ( (retDataLL.size() >= MAX_RET_DATA) || (MAX_COOKIE_SIZE < (cookieLen - amountRemoved))){
                amountRemoved += retDataLL.removeLast().size();
            }
            retDataLL.addFirst(newData);
        }else{
            retDataLL.addFirst(newData);
        }


        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Entries are written oldest first. The reversal in parseRetargetingCookie then restores
        // newest-first order on the next read.
        Iterator<RetargetingData> iter = retDataLL.descendingIterator();
        RetargetingData data;
        while ( iter.hasNext()){
            data = iter.next();
            data.getByteArrayOutputStream(DELIM).writeTo(buffer);
        }

        return CookieUtils.encodeString(buffer.toByteArray());
    }

    /**
     * return a list of RetargetingData for an advertiser and pixel ids, uses the ArrayList<ArrayList<Integer>> to get the pixel id lists
     *
     * @param advertiserId
     * @param listOfPixelIdLists - for each type of zone pixel ids this List has one Array List
     *
     * @return
     * @throws IOException
     */
    public static ArrayList<RetargetingData> getList(
                                                long advertiserId,
                                                ArrayList<ArrayList<Integer>> listOfPixelIdLists,
                                                String cookie
    ) throws IOException{


        ArrayList<RetargetingData> retList = new ArrayList<RetargetingData>(listOfPixelIdLists.size());

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);

        ArrayList<Integer> intList;
        RetargetingData randomChoice = null;

        for(int i = 0; i < listOfPixelIdLists.size(); i++){
            intList = listOfPixelIdLists.get(i);

            if(intList.isEmpty()){
                ArrayList<RetargetingData> matchingData = new ArrayList<RetargetingData>();
                for(RetargetingData d : retDataLL){
                    if(advertiserId == d.getAdvertiserId()){
                        matchingData.add(d);
                    }
                }
                // Picked once and reused, so every empty list gets the same entry. When the
                // advertiser has no entries, null is added and the slot is kept.
                if(randomChoice == null){
                    randomChoice = chooseRandomData(matchingData);
                }
                // Every earlier list filled exactly one slot, so this is slot i.
                retList.add(i, randomChoice);

            }else{
                for(int j : intList){
                    // The probe carries null values. It finds an entry only if
                    // RetargetingData.equals ignores the values.
                    RetargetingData newData = new RetargetingData(advertiserId, j, null, null, null);
                    int indexOf = retDataLL.indexOf(newData);
                    if(indexOf != -1 && retList.size() == i){
                        // The first pixel id of the list found in the cookie fills slot i.
                        retList.add(i, retDataLL.get(indexOf));
                    }
                }
                // No pixel id of the list found: the slot is kept with null.
                if(retList.size() == i){
                    retList.add(i, null);
                }
            }
        }

        return retList;
    }


    /**
     * This is the most important method. It reads the string and returns the list of Retargeting directive data.
     * It is expected at  the reading and parsing of cookie into structure shall be the only place.
     *
     * @param cookie
     *
     * @return
     * @throws IOException
     */
    public static LinkedList<RetargetingData> parseRetargetingCookie(String cookie) throws IOException, RuntimeException {

        LinkedList<RetargetingData> retDataLL = new LinkedList<RetargetingData>();

        if(cookie == null || cookie.isEmpty()){
            return retDataLL;
        }


        // decode it
        byte[]          decodedString = CookieUtils.decodeString(cookie);

        // start from the first index
        int ci = 0;
        // read entries until the second last byte

        Pair<RetargetingData, Integer>  retPair;
        // Stops once fewer than two bytes remain, so one trailing byte is ignored. Each pass
        // advances at least 15 bytes: 12 for the ids plus one per value.
        while ( ci < decodedString.length - 1 ){
            retPair     = parseSingleRetTarData(decodedString, ci, DELIM);
            ci          = retPair.getSecond();
            // Adding at the head reverses byte order, so the entry written last comes first.
            retDataLL.addFirst(retPair.getFirst());
        }

        return retDataLL;
    }

    /**
     * Looks up the existing cookie string for pixel id data for advertiser passed in.
     * If it does not find any, then returns null. Otherwise returns one of the data randomly.
     *
     * @param cookie
     * @param advertiserId
     *
     * @return
     * @throws IOException
     */
    public static RetargetingData getRandomAdvData(long advertiserId, String cookie) throws IOException, RuntimeException {

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);
        ArrayList<RetargetingData> matchingData = new ArrayList<RetargetingData>();

        for(RetargetingData d : retDataLL){
            if(advertiserId == d.getAdvertiserId()){
                matchingData.add(d);
            }
        }

        return chooseRandomData(matchingData);
    }

    /**
     * Looks up the existing cookie string for selected pixel id data for advertiser passed in.
     * If a pixel id list is given, returns the data of the first listed pixel id found in the cookie, or null.
     * Otherwise returns one of the advertiser's data randomly, or null if there is none.
     *
     * @param cookie
     * @param advertiserId
     *
     * @return
     * @throws IOException
     */
    public static RetargetingData getRandomAdvData(long advertiserId, String pixelIdList, String cookie) throws IOException, RuntimeException {

        if(pixelIdList == null || pixelIdList.isEmpty()){
            return getRandomAdvData(advertiserId, cookie);
        }
        //pixelIds are separated by a "|"
        StringTokenizer st = new StringTokenizer(pixelIdList, "|");

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);

        //we return the first pixel data from the cookie that is specified in zone rule
        while(st.hasMoreTokens()){
            try{
                // Ids are tried in list order, not cookie order. StringTokenizer yields no empty
                // tokens, and tokens that are not integers are skipped.
                RetargetingData newData = new RetargetingData(advertiserId, Integer.valueOf(st.nextToken()), null, null, null);

                int index = retDataLL.indexOf(newData);
                if(index != -1){
                    return retDataLL.get(index);
                }
            }catch (NumberFormatException e){
                // skip tokens that are not numbers
            }
        }

        return null;
    }

    /**
     * Looks up the existing cookie string for pixel ids data for advertiser passed in.
     * If it does not find any, then returns array of length zero. Otherwise returns
     * the list of pixel ids.
     *
     * @param cookie
     * @param advertiserId
     *
     * @return
     * @throws IOException
     */
    public static int[] getAllAdvPixelIds(long advertiserId, String cookie) throws IOException {

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);
        ArrayList<Integer> retAL = new ArrayList<Integer>();

        for(RetargetingData d : retDataLL){
            if(advertiserId == d.getAdvertiserId()){
                retAL.add(d.getPixelId());
            }
        }

        int[] retVals = new int[retAL.size()];
        for(int i = 0; i < retAL.size(); i++){
            retVals[i] = retAL.get(i);
        }
        return retVals;
    }

    /**
     * Looks up the existing cookie string for pixel ids data for advertiser passed in.
     * If it does not find any, then returns an empty list. Otherwise returns the list of matching data.
     *
     * @param cookie
     * @param advertiserId
     *
     * @return
     * @throws IOException
     */
    public static ArrayList<RetargetingData> getAllAdvData(long advertiserId, String cookie) throws IOException {

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);
        ArrayList<RetargetingData> matchingData = new ArrayList<RetargetingData>();

        for(RetargetingData d : retDataLL){
            if(advertiserId == d.getAdvertiserId()){
                matchingData.add(d);
            }
        }
        return matchingData;
    }

    /**
     * Looks up the existing cookie for a given advertiser id and a pixel id.
     *
     * @param cookie
     * @param advertiserId
     * @param pixelId
     * @return
     */
    public static RetargetingData getAdvPixelData(long advertiserId, int pixelId, String cookie) throws IOException {

        RetargetingData     newData         = new RetargetingData(advertiserId, pixelId, null, null, null);

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);

        int index = retDataLL.indexOf(newData);
        if(index != -1){
            return retDataLL.get(index);
        }

        return null;
    }

    /**
     * Looks up the existing cookie for a given advertiser id or a list of pixel ids or both
     * If pixel Id list is specified, then return the first matching RetargetingData present in the cookie, or null.
     * If pixel Id list is not specified, then check the advertiser Id.
     * If advertiser id is -1, then return null.
     * Otherwise return randomly chosen RetargetingData for the given advertiser id.
     *
     * @param cookie
     * @param advertiserId
     * @param pixelIds
     * @return
     */
    public static RetargetingData getAdvPixelData(long advertiserId, ArrayList<Integer> pixelIds, String cookie) throws IOException {

        // A null cookie returns null before any id is checked.
        if(cookie == null){
            return null;
        }

        RetargetingData     newData         = null;
        LinkedList<RetargetingData> retDataLL = null;
        int index = 0;

        //check pixel ids
        if(pixelIds != null && !pixelIds.isEmpty()){
            retDataLL = parseRetargetingCookie(cookie);

            for(Integer pixelId : pixelIds){
                // A -1 entry is skipped. A null element throws NullPointerException when unboxed.
                if( pixelId == -1 ){
                    continue;
                }
                newData = new RetargetingData(advertiserId, pixelId, null, null, null);
                index = retDataLL.indexOf(newData);

                if(index != -1){
                    return retDataLL.get(index);
                }
            }

        }else{
            //check advertiser id
            if(advertiserId == -1){
                return null;
            }
            //get all the pixel ids for this advertiser
            retDataLL = parseRetargetingCookie(cookie);
            ArrayList<RetargetingData> matchingData = new ArrayList<RetargetingData>();

            for(RetargetingData d : retDataLL){
                if(advertiserId == d.getAdvertiserId()){
                    matchingData.add(d);
                }
            }
            //return one of them chosen randomly
            return chooseRandomData(matchingData);
        }

        // Reached only when a pixel list was given and nothing matched. There is no fallback to
        // the advertiser id.
        return null;
    }

    /**
     * Looks up the existing cookie for a given advertiser id and returns a pixel id for this advertiser
     * chosen randomly.
     *
     * @param cookie
     * @param advertiserId
     * @return
     */
    public static int getAdvPixelId(Long advId, String cookie) throws IOException {

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);
        ArrayList<Integer> retAL = new ArrayList<Integer>();

        for(RetargetingData d : retDataLL){
            if(advId == d.getAdvertiserId()){
                retAL.add(d.getPixelId());
            }
        }

        // Returns -1 when the advertiser has no entries in the cookie.
        return chooseRandomInteger(retAL);
    }

    /**
     * Returns a hashmap of pixelId to RetargetingData from the existing cookie.
     * @param cookie
     * @return
     */
    public static HashMap<Integer, RetargetingData> getCompleteDataMap(String cookie) throws IOException, RuntimeException {

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);

        HashMap<Integer, RetargetingData> retMap = new HashMap<Integer, RetargetingData>();

        for(RetargetingData data : retDataLL){
            // The map is keyed by pixel id only, so equal pixel ids from different advertisers
            // collide. The list is newest first, so the oldest such entry is put last and wins.
            retMap.put(data.getPixelId(), data);
        }

        return retMap;
    }

    /**
     * Returns a list of all pixelIds present in the cookie
     * @param cookie
     * @return
     */
    public static ArrayList<Integer> getAllPixelIds(String cookie) throws IOException, RuntimeException {

        LinkedList<RetargetingData> retDataLL = parseRetargetingCookie(cookie);

        ArrayList<Integer> retVals = new ArrayList<Integer>(retDataLL.size());
        for(RetargetingData data : retDataLL){
            retVals.add(data.getPixelId());
        }

        return retVals;
    }


    /**
     * Reads one entry at startIndex and returns it with the index just past it. For example,
     * values "ab", "" and "xyz" take 3 + 1 + 4 bytes, so the entry spans 12 + 8 = 20 bytes and
     * startIndex + 20 is returned.
     */
    private static Pair<RetargetingData, Integer> parseSingleRetTarData(byte[] cookie, int startIndex, char delim){

        long                    advId   = CookieUtils.readLong(cookie, startIndex);
        startIndex += 8;
        int                     pixId   = CookieUtils.readInt(cookie, startIndex);
        startIndex += 4;

        // a full-size value has no delimiter after it
        char[] value1 = readTillDelim(cookie, startIndex, delim);
        startIndex+=value1.length;
        // A value shorter than VALUE_SIZE is followed by a delimiter that must be stepped over. A
        // full-size value has none, so skipping a byte there would eat the first byte of the next
        // field.
        if(value1.length != VALUE_SIZE)
            startIndex+=1;

        char[] value2 = readTillDelim(cookie, startIndex, delim);
        startIndex+=value2.length;
        if(value2.length != VALUE_SIZE)
            startIndex+=1;

        char[] value3 = readTillDelim(cookie, startIndex, delim);
        startIndex+=value3.length;
        if(value3.length != VALUE_SIZE)
            startIndex+=1;

        Pair<RetargetingData, Integer> retPair = new Pair<RetargetingData, Integer>();
        retPair.setFirst(new RetargetingData(advId, pixId, value1, value2, value3));
        retPair.setSecond(startIndex);

        return retPair;
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns at most VALUE_SIZE chars,
     * stopping at delim or at the array end, and the result may be empty.
     */
    public static char[] readTillDelim(byte[] string, int index, char delim){
        if(string == null || string.length == 0){
                return null;
        }
        CharArrayWriter writer      = new CharArrayWriter();

        int     ci          = index;
        while ( ci < string.length && ci != index+VALUE_SIZE && delim != (char)string[ci])
        {
            // Bytes widen with sign, so a byte above 127 becomes a char from 0xFF80 to 0xFFFF.
            writer.write(string[ ci ]);
            ci++;
        }
        return writer.toCharArray();
    }

    /**
     * Returns null for an empty list. Otherwise it picks with a Random seeded from System.nanoTime
     * on each call.
     */
    private static RetargetingData chooseRandomData(ArrayList<RetargetingData> dataList){

        if(!dataList.isEmpty()){
            //choose one randomly and return
            Random r = new Random(System.nanoTime());
            return dataList.get(r.nextInt(dataList.size()));
        }
        return null;
    }

    /**
     * Returns -1 for an empty list, the same value getAdvPixelId passes on for no match.
     */
    private static Integer chooseRandomInteger(ArrayList<Integer> dataList){

        if(!dataList.isEmpty()){
            //choose one randomly and return
            Random r = new Random(System.nanoTime());
            return dataList.get(r.nextInt(dataList.size()));
        }
        return -1;
    }

}
