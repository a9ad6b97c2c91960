package com.telrinia.webutils.microsoft;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds keys by id and tracks one current id: the valid key with the latest timestamp. setKeys
 * replaces the whole map at once.
 */
public class MsftKeyManager {
    private static AtomicReference<Map<String, Key>> keys = new AtomicReference<Map<String, Key>>();
    private static AtomicReference<String> currentValidKeyId = new AtomicReference<String>();

    /**
     * Get the key corresponding to the given key id
     * @param id
     * @return null if the key is invalid
     */
    public static byte[] getKey(String id){
        // An id that is not current forces one recompute of the current id and one retry without
        // refresh, so recursion is at most one level deep.
        Map<String, Key> map = keys.get();
        if(map!=null && validateId(id, true)){
            // null when setKeys swapped the map in between
            Key k = map.get(id);
            if(k!=null && k.isValid())
                return k.getKey();
        }
        return null;
    }


    private static boolean validateId(String id, boolean refresh) {
        if(id!=null && currentValidKeyId.get()!=null){
            if(id.equals(currentValidKeyId.get())) return true;
            else if(refresh){
                findCurrentKeyId();
                return validateId(id,false);
            }
        }
        return false;
    }

    /**
     * Set the keys to be used. Keys is a map of keyid to Key
     * @param values
     */
    public static synchronized void setKeys(Map<String, Key> values){
        // The map is set before recomputing. Readers in between may see the new keys paired with
        // the old current id. Synchronized with findCurrentKeyId, so no recompute from the old
        // map is written after this one.
        keys.set(values);
        findCurrentKeyId();
    }

    /**
     * Get the current valid key id
     * @return
     */
    public static String getCurrentKeyId(){
        return currentValidKeyId.get();
    }

    /**
     * Ties in timestamp keep the first entry the map yields. With no valid key the current id
     * becomes null, and getKey and encrypt then return null.
     */
    private static synchronized void findCurrentKeyId() {
        String validKeyId = null;
        Key validKey = null;
        // One map for the whole walk, even if setKeys swaps it meanwhile
        Map<String, Key> map = keys.get();
        if(map!=null){
            for(Iterator<String> keysIt = map.keySet().iterator(); keysIt.hasNext(); ){
                String keyId = keysIt.next();
                Key k = map.get(keyId);
                if(k.isValid()){
                    if(validKey==null || validKey.getTimeInMillis()<k.getTimeInMillis()){
                        validKey = k;
                        validKeyId = keyId;
                    }
                }
            }
        }
        currentValidKeyId.set(validKeyId);
    }

    public static class Key{
        private String timestamp;
        private byte[] key;
        private long timeInMillis;
        public Key(String timestamp, String key){
            setTimestamp(timestamp);
            setKey(key);
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            try {
                // Parsed in the default time zone with a 12-hour clock and an English AM/PM
                // marker, whatever the default locale. On a failure in the constructor,
                // timeInMillis stays 0, so the key is valid at once.
                timeInMillis = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US).parse(timestamp).getTime();
            } catch (ParseException e) {
                e.printStackTrace();//keep it lenient
                // timeInMillis keeps its previous value
            }
        }

        public long getTimeInMillis() {
            return timeInMillis;
        }

        public void setTimeInMillis(long timeInMillis) {
            this.timeInMillis = timeInMillis;
        }

        public byte[] getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = hexStringToByteArray(key);
        }

        /**
         * A key becomes valid once its timestamp passes and never expires; a later valid key only
         * supersedes it as current.
         */
        public boolean isValid(){
            return (new Date()).getTime()>=timeInMillis;
        }

        /**
         * Two hex digits per byte, high nibble first. Example: "1f" becomes 0x1F, which is 31.
         */
        private static byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for(int i = 0; i < len; i += 2){
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }
    }
}
