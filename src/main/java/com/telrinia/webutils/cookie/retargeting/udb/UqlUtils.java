/*
 * Connects retargeting cookie data to a UDB store through UDBQueryWithTimeout and
 * UdbManagerSingleton, with all state held in static fields. configure must run first: it reads
 * the enable flag and query timeout, sets up the backend when enabled, and maps each UTIndex
 * constant named "UT<n>" to its number n. The insert and delete methods turn one pixel and its
 * delta records into a store write or removal. The update methods fetch a user's stored pixels,
 * fold each pixel's deltas into its UT values (resolving "^(t_rt_utN)" macros against the values
 * before that delta), and add the results to the cookie as positional value arrays.
 */
package com.telrinia.webutils.cookie.retargeting.udb;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.management.model.CookiesData;
import com.oggifinogi.udb.management.model.Delta;
import com.oggifinogi.udb.management.model.PixelData;
import com.oggifinogi.udb.management.model.UTIndex;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieData;
import com.telrinia.webutils.cookie.retargeting.RetargetingPixelData;
import com.telrinia.webutils.monitor.CounterStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Every member is static and the constructor is private, so the class is never instantiated.
 */
public class UqlUtils {
   private static Logger log = Logger.getLogger(UqlUtils.class);
   /**
    * Keys looked up in the Properties given to configure; only the enable flag and timeout are
    * read here, and the whole Properties object is also handed to the backend classes' configure
    * methods.
    */
   public static final String UQLUTILS_CONFIG_ENABLE_UDB = "UdbQueryEnable";
   public static final String UQLUTILS_CONFIG_AWS_ACCESS_KEY = "UdbAwsAccessKey";
   public static final String UQLUTILS_CONFIG_AWS_SECRET_KEY = "UdbAwsSecretKey";
   public static final String UQLUTILS_CONFIG_AWS_REGION = "UdbAwsRegion";
   public static final String UQLUTILS_CONFIG_AWS_USERNAME = "UdbAwsUserName";
   public static final String UQLUTILS_CONFIG_AWS_ENVIRONMENT = "UdbEnvironment";
   public static final String UQLUTILS_CONFIG_UDB_QUERY_TIMEOUT_MILLISECONDS = "UdbQueryTimeoutMilliseconds";
   public static final String UQLUTILS_CONFIG_UDB_QUERY_NUM_THREADS = "UdbQueryNumThreads";
   public static final String UQLUTILS_CONFIG_UDB_MAX_CONNECTIONS = "UdbQueryMaxConnections";

   /**
    * Each constant's label, returned by toString, is the key used for its counter in CounterStats.
    */
   public static enum UdbPerformanceRequests {
      UDB_TOTAL_REQUESTS("Udb Total Requests"),
      UDB_FAILED_REQUESTS("Udb Failed Requests"),
      UDB_SUCCESS_REQUESTS("Udb Success Requests"),
      UDB_TIMEOUT_REQUESTS("Udb Timeout Request");

      private final String name;

      UdbPerformanceRequests(String s) {
         name = s;
      }

      /**
       * Matches against the label, not the enum constant name, so "Udb Total Requests" matches
       * UDB_TOTAL_REQUESTS but "UDB_TOTAL_REQUESTS" does not.
       */
      public boolean equalsName(String otherName){
         // (otherName == null) check is not needed because name.equals(null) returns false
         return (otherName == null) ? false : name.equals(otherName);
      }

      @Override
      public String toString(){
         return this.name;
      }
   }

   /**
    * Timeout passed to queries by the overloads without an explicit timeout; the NoTimeout
    * variants pass -1 instead.
    */
   private static int UDB_QUERY_TIMEOUT = 10;
   private static boolean enableUDB = false;

   /**
    * Both are filled by configure: arrayindex maps a numeric suffix to its constant (UT3 to 3),
    * and maxIndex is the largest suffix seen, which sizes the value arrays built in the update
    * methods.
    */
   private static int maxIndex=0;
   private static HashMap<Integer,UTIndex> arrayindex=new HashMap<Integer, UTIndex>();

   public static void configure(Properties properties) {
      // Each of the four counters is fetched by its label once, before any query runs; the
      // returned values are not kept.
      CounterStats.getInstance().get(UdbPerformanceRequests.UDB_TOTAL_REQUESTS.toString());
      CounterStats.getInstance().get(UdbPerformanceRequests.UDB_SUCCESS_REQUESTS.toString());
      CounterStats.getInstance().get(UdbPerformanceRequests.UDB_FAILED_REQUESTS.toString());
      CounterStats.getInstance().get(UdbPerformanceRequests.UDB_TIMEOUT_REQUESTS.toString());

      String udbQueryTimeoutStr = properties.getProperty(UQLUTILS_CONFIG_UDB_QUERY_TIMEOUT_MILLISECONDS);
      // A missing or blank value keeps the current timeout, which is 10 on the first call; an
      // unparsable one resets it to 10.
      if (udbQueryTimeoutStr != null && !"".equals(udbQueryTimeoutStr.trim())) {
         try {
            UDB_QUERY_TIMEOUT = Integer.parseInt(udbQueryTimeoutStr);
         } catch (NumberFormatException e) {
            log.error("Error in configuration. Cannot parse UDB Query Timeout parameter " + udbQueryTimeoutStr + ". Will use default of 10 ms.", e);
            UDB_QUERY_TIMEOUT = 10;
         }
      }
      // A missing key or any text other than "true" (case ignored) leaves the store disabled.
      enableUDB = Boolean.parseBoolean(properties.getProperty(UQLUTILS_CONFIG_ENABLE_UDB));

      // The backend is configured, and its singleton created eagerly, only when enabled; shutdown
      // checks the same flag.
      if (isEnableUDB()) {
         UDBQueryWithTimeout.configure(properties);
         UdbManagerSingleton.configure(properties);
         UdbManagerSingleton.getInstance();
      }
      //Configure array of UTIndex
      UTIndex[] props=UTIndex.values();
      // For UT5 the suffix "5" parses to 5 and is stored under that key; constants not starting
      // with "UT", or with a non-numeric suffix, are skipped silently.
      for (UTIndex u:props) {
         if (u.name().startsWith("UT")) {
            try {
                String indexString=u.name().substring(2);
                int index=Integer.parseInt(indexString);
                if (index>=maxIndex) {
                    maxIndex=index;
                }
                arrayindex.put(index,u);
            } catch (NumberFormatException e) {}
         }
      }
   }

   public static void shutdown() {
      if (enableUDB) {
         UDBQueryWithTimeout.shutdown();
         UdbManagerSingleton.shutdown();
      }
   }

   public static boolean isEnableUDB() {
      return enableUDB;
   }

   /**
    * Delegates to the singleton whether or not the store is enabled.
    */
   public static boolean isMisconfigured() {
      return UdbManagerSingleton.isMisconfigured();
   }

   public static boolean isErrorInitializing() {
      return UdbManagerSingleton.isErrorEnsuringTables();
   }

   private UqlUtils() {

   }

   /**
    * Runs with timeout -1; returns false when disabled or when the call throws UDBException, true
    * otherwise.
    */
   public static boolean deleteFromUdb(String userId, int advertiserId, int pixelId) {
      if (!isEnableUDB()) {
         return false;
      }

      try {
         UDBQueryWithTimeout.deleteUdbData(-1, userId, advertiserId, pixelId);
         return true;
      } catch (UDBException e) {
         log.error("Error deleting from UDB", e);
         return false;
      }
   }

   /**
    * Builds one CookiesData holding one PixelData with UT1 to UT5 taken from positions 1 to 5 of
    * data; the long advertiser id is cast to int.
    */
   public static boolean insertIntoUdb(String userId, RetargetingPixelData data, List<RetargetingPixelData> deltas) {
      if (!isEnableUDB()) return false;

      CookiesData cd = new CookiesData(null, userId, (int)data.getAdvertiserId(), new ArrayList<PixelData>());
      Map<UTIndex, String> utValues = new HashMap<UTIndex, String>();
         utValues.put(UTIndex.UT1, data.getValue(1));
         utValues.put(UTIndex.UT2, data.getValue(2));
         utValues.put(UTIndex.UT3, data.getValue(3));
         utValues.put(UTIndex.UT4, data.getValue(4));
         utValues.put(UTIndex.UT5, data.getValue(5));
      PixelData pd = new PixelData();
      pd.setPixelId(data.getPixelId());
      pd.setUtValues(utValues);
      pd.setDeltas(new ArrayList<Delta>());
      // Both the last-applied and last-event dates are set to the pixel's own timestamp.
      pd.setLastDeltaApplied(new Date(data.getTimestamp()));
      pd.setLastEvent(new Date(data.getTimestamp()));

      // Each delta records its source timestamp as the record update time and the current time as
      // the time it was added; mergeDeltas later sorts and filters on these two dates.
      for (RetargetingPixelData rd: deltas) {
         Delta d = new Delta();
         d.setLastRecordUpdate(new Date(rd.getTimestamp()));
         d.setLastDeltaAdded(new Date(Calendar.getInstance().getTimeInMillis()));

         Map<UTIndex, String> dutValues = new HashMap<UTIndex, String>();
         dutValues.put(UTIndex.UT1, rd.getValue(1));
         dutValues.put(UTIndex.UT2, rd.getValue(2));
         dutValues.put(UTIndex.UT3, rd.getValue(3));
         dutValues.put(UTIndex.UT4, rd.getValue(4));
         dutValues.put(UTIndex.UT5, rd.getValue(5));

         d.setUtValues(dutValues);
         pd.getDeltas().add(d);
      }

      cd.getPixels().add(pd);

      try {
         UDBQueryWithTimeout.setUdbData(-1, cd);
         return true;
      } catch (UDBException e) {
         log.error("Error inserting into UDB", e);
         return false;
      }
   }


   public static void updateRetargetingData(RetargetingCookieData ret, String userId) {
      updateRetargetingData(ret, userId, UDB_QUERY_TIMEOUT);
   }

   public static void updateRetargetingDataNoTimeout(RetargetingCookieData ret, String userId) {
      updateRetargetingData(ret, userId, -1);
   }

   /**
    * The early return for an empty result sits inside the try, so the finally still marks the
    * cookie as applied; it is skipped only when the store is disabled. The timeout flag is set
    * before the emptiness check, so a timed-out empty result is still recorded.
    */
   public static void updateRetargetingData(RetargetingCookieData ret, String userId, int timeout) {
      if (!isEnableUDB()) {
        return;
      }

      try {
         UDBQueryWithTimeout.UdbQueryResult r = UDBQueryWithTimeout.getUdbData(timeout, userId);
         ret.setUdbTimeout(r.timeoutFlag);

         List<CookiesData> persistedCookiesData = r.data;
         if (persistedCookiesData == null || persistedCookiesData.size() == 0) {
            return;
         }

         for (CookiesData c: persistedCookiesData) {
            List<PixelData> pdList = c.getPixels();

            for (PixelData pd: pdList) {
               int pixelId = pd.getPixelId();
               // With an interval of 0, every delta whose two dates are not in the future is
               // applied.
               mergeDeltas(pd, 0);
               RetargetingPixelData pxlData = new RetargetingPixelData();
               ret.addUdbData(pxlData);
               pxlData.setAdvertiserId(c.getAdvertiserId());
               pxlData.setPixelId(pixelId);
               Map<UTIndex, String> utValues = pd.getUtValues();
               // Each value sits at the position given by its UT number; with maxIndex 5 the array
               // has six slots and values[3] holds UT3's value.
               String[] values = new String[maxIndex+1];
               for (int i=0;i<=maxIndex;i++) {
                  values[i] = utValues.get(arrayindex.get(i));
               }
               pxlData.setValues(values);
            }
         }
      } catch (UDBException e) {
         log.error("Error updating Retargeting Cookie.", e);
      } finally {
         ret.setUdbApplied(true);
      }
   }

    /**
     * Throwable is caught here, so no error from the advertiser-specific query reaches the caller.
     */
    public static void updateRetargetingData(RetargetingCookieData ret, String userId, long advertiserId) {
        try {
            updateRetargetingData(ret, userId, advertiserId, UDB_QUERY_TIMEOUT);
        } catch (Throwable t) {
            log.error("Error querying UDb", t);
        }
    }

    public static void updateRetargetingDataNoTimeout(RetargetingCookieData ret, String userId, long advertiserId) {
        try {
            updateRetargetingData(ret, userId, advertiserId, -1);
        } catch (Throwable t) {
            log.error("Error querying UDb", t);
        }
    }

    /**
     * Same flow as the per-user overload, but the query is narrowed to one advertiser, whose id is
     * cast to int for the query.
     */
    private static void updateRetargetingData(RetargetingCookieData ret, String userId, long advertiserId, int timeout) {
        if (!isEnableUDB()) {
            return;
        }

        try {
            UDBQueryWithTimeout.UdbQueryResult r = UDBQueryWithTimeout.getUdbData(timeout, userId, (int) advertiserId);
            ret.setUdbTimeout(r.timeoutFlag);

            List<CookiesData> persistedCookiesData = r.data;
            if (persistedCookiesData == null || persistedCookiesData.size() == 0) {
                return;
            }

            for (CookiesData c : persistedCookiesData) {
                List<PixelData> pdList = c.getPixels();

                for (PixelData pd : pdList) {
                    int pixelId = pd.getPixelId();
                    mergeDeltas(pd, 0);
                    RetargetingPixelData pxlData = new RetargetingPixelData();
                    ret.addUdbData(pxlData);
                    // Uses the requested advertiser id, not the one stored on the returned record.
                    pxlData.setAdvertiserId(advertiserId);
                    pxlData.setPixelId(pixelId);
                    Map<UTIndex, String> utValues = pd.getUtValues();
                    String[] values = new String[maxIndex + 1];
                    for (int i = 0; i <= maxIndex; i++) {
                        values[i] = utValues.get(arrayindex.get(i));
                    }
                    pxlData.setValues(values);
                }
            }
        } catch (UDBException e) {
            log.error("Error updating Retargeting Cookie.", e);
        } finally {
            ret.setUdbApplied(true);
        }
    }

    /**
     * Sorts a copy of the deltas by record update time, oldest first, and applies them in that
     * order so later updates overwrite earlier ones in the pixel's own UT map. A delta is applied
     * only when both its added time and its record update time are at least interval milliseconds
     * in the past.
     */
    private static void mergeDeltas(PixelData pd, long interval) {
            Map<UTIndex, String> values = pd.getUtValues();
            Date lastAppliedTimestamp = pd.getLastDeltaApplied();
            List<Delta> deltas = pd.getDeltas();
            if (deltas == null || deltas.isEmpty()) {
                return;
            }

            Delta[] deltasArr = deltas.toArray(new Delta[]{});
            Arrays.sort(deltasArr, new Comparator<Delta>() {
                @Override
                public int compare(Delta delta, Delta delta1) {
                    return delta.getLastRecordUpdate().compareTo(delta1.getLastRecordUpdate());
                }
            });

            // apply deltas in order, skipping those added or updated within the given interval
            for (int i = 0; i < deltasArr.length; i++) {
                if (Calendar.getInstance().getTimeInMillis() - deltasArr[i].getLastDeltaAdded().getTime() >= interval
                    && Calendar.getInstance().getTimeInMillis() - deltasArr[i].getLastRecordUpdate().getTime() >= interval ) {
                    lastAppliedTimestamp = deltasArr[i].getLastRecordUpdate();
                    applyDelta(values, deltasArr[i].getUtValues());
                }
            }
        }

        /**
         * For each delta, keys already in values but absent from the delta become "", keys present
         * in both are replaced, and keys only in the delta are added. Macros resolve against
         * oldValues, a snapshot taken before this delta, so one replacement cannot feed another
         * within the same delta. Example: values {UT1:"a", UT2:"b"} with delta
         * {UT1:"x^(t_rt_ut2)", UT3:"c"} gives {UT1:"xb", UT2:"", UT3:"c"}.
         */
        private static void applyDelta(Map<UTIndex, String> values, Map<UTIndex, String> deltas) {
            Map<UTIndex, String> deltasMap = new HashMap<UTIndex, String>(deltas);
            Map<UTIndex, String> oldValues = new HashMap<UTIndex, String>(values);
            Set<UTIndex> keys = values.keySet();
            for (UTIndex utindex : keys) {
                String newValue = deltasMap.get(utindex);
                if (newValue == null) {
                    //Set empty string for missing ut values
                    values.put(utindex, "");
                } else {
                    //replace fetch new value from its old value, or set to default if missing
                    values.put(utindex, normalizeValue(newValue, oldValues));
                }
                // Removing handled keys leaves only the delta's new keys for the second loop.
                deltasMap.remove(utindex);
            }

            //insert rest of the values
            keys = new HashSet<UTIndex>(deltasMap.keySet());
            // Iterates over a copy of the key set because the loop removes entries from deltasMap.
            for (UTIndex utindex : keys) {
                String newValue = deltasMap.get(utindex);
                //replace fetch new value from its old value, if there are any to be replaced
                values.put(utindex, normalizeValue(newValue, oldValues));
                deltasMap.remove(utindex);
            }
        }

   //normalize parameter values containing macros of the form "^(t_rt_ut1)"
   private static final String MACRO_IDENTIFIER="^(";
   /**
    * Lengths used to skip past the macro opener and prefix when extracting the parameter name.
    */
   private static final int MACRO_IDENTIFIER_LENGTH = MACRO_IDENTIFIER.length();
   private static final String MACRO_RETARGETING_PIXEL_IDENTIFIER="t_rt_";
   private static final int MACRO_RETARGETING_PIXEL_IDENTIFIER_LENGTH = MACRO_RETARGETING_PIXEL_IDENTIFIER.length();

   /**
    * Replaces each "^(name)" macro in turn; with UT1 previously "42", "id-^(t_rt_ut1)-z" becomes
    * "id-42-z". Names without the "t_rt_" prefix, or naming no UTIndex constant, become "". If a
    * macro has no closing ")", the string is returned with only the earlier macros replaced.
    */
   private static String normalizeValue(String newValue, Map<UTIndex, String> oldValues) {
     int index = newValue.indexOf(MACRO_IDENTIFIER);
     if (index == -1) return  newValue;
      //found a macro inside the value that needs to be replaced, parse it to reconstruct the new string
       //replace all macros
       while(index!=-1) {
          //now index points to "^(" if it existed in newValue
          //Extract the macro line exactly by browsing string till you find ")" sign
          int paramNameIndex = index+MACRO_IDENTIFIER_LENGTH;
          // The search starts at the opener, whose "(" is not a ")", so the first ")" after it
          // closes the macro.
          int endIndex = newValue.indexOf(")", index);
          if (endIndex==-1) {
             //A malformed string found, return
             return newValue;
          }
          String paramName = newValue.substring(paramNameIndex, endIndex);
          String paramValue = null;
          //Fetch my macro identifier
          if (paramName.startsWith(MACRO_RETARGETING_PIXEL_IDENTIFIER)) {
             //ut parameter, convert paramname to UTIndex and get the old value
             paramName = paramName.substring(MACRO_RETARGETING_PIXEL_IDENTIFIER_LENGTH);
             // The suffix "ut1" is upper-cased to "UT1". A suffix that names no UTIndex constant
             // gets an empty value.
             try {
                // Upper-casing turns the suffix "ut1" into the constant name "UT1".
                UTIndex indexParam = UTIndex.valueOf(paramName.toUpperCase());
                paramValue = oldValues.get(indexParam);
             } catch (IllegalArgumentException e) {
                // paramValue stays null
             }
          }

          //Assign empty string if still null.
          if (paramValue==null) paramValue="";
          String retVal = null;
          //check if we don't replace all string
          if (endIndex == newValue.length()) {
             retVal = newValue.substring(0, index) + (paramValue);
          } else {
             // Skipping endIndex + 1 drops the closing ")" along with the macro text.
             retVal = newValue.substring(0, index) + (paramValue) + newValue.substring(endIndex + 1);
          }
          //set the new value and continue
          newValue = retVal;
          //Start a new search point for our indexing, after the inserted value
          index = newValue.indexOf(MACRO_IDENTIFIER, index + paramValue.length());
       }
       // The next search starts after the inserted value, so text inside an inserted value that
       // looks like a macro is never expanded.
       return newValue;
   }
}
