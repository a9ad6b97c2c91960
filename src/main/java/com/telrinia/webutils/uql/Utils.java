package com.telrinia.webutils.uql;

import com.oggifinogi.udb.management.model.CookiesData;
import com.oggifinogi.udb.management.model.Delta;
import com.oggifinogi.udb.management.model.PixelData;
import com.oggifinogi.udb.management.model.UTIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Utils {
    
    private static final Logger log = Logger.getLogger(Utils.class);

    
    /****************************************************************************************
     * This block of code (identifiers beginning with MACRO_..) is for processing macros.
     * We don't have a generic solution to handle all possible macro types right now. For now,
     * we specifically handle only the following macro
     * ^(t_rt_ad,t_rt_ag,t_rt_id,t_rt_ky,t_rt_st,t_rt_da)
     ********************************************************************************************
     */


    /*
     * Apply deltas to one pixel data
     */
    public PixelData applyDeltas(PixelData originalPixelData, int applyDeltaInterval){
        PixelData pixelData = new PixelData();
        pixelData.setDeltas(new ArrayList<Delta>());
        pixelData.setLastDeltaApplied(originalPixelData.getLastDeltaApplied());
        pixelData.setPixelId(originalPixelData.getPixelId());
        pixelData.setUtValues(originalPixelData.getUtValues()==null ? new HashMap<UTIndex, String>() : originalPixelData.getUtValues());
        pixelData.setLastEvent(originalPixelData.getLastEvent());
        log.debug("PixelData is "+pixelData);

        //If the lastDeltaApplied has not been set, we are setting it here.
        if (pixelData.getLastDeltaApplied() == null){
            log.debug("PixelData's lastDeltaApplied is null.... setting lastDeltaApplied to "+new Date(0));
            pixelData.setLastDeltaApplied(new Date(0));
        }


        if ((originalPixelData.getDeltas() != null  && originalPixelData.getDeltas().size() > 0)){
            Delta[] origDeltas = originalPixelData.getDeltas().toArray(new Delta[0]);
            Arrays.sort(origDeltas, new Comparator<Delta>() {
                public int compare(Delta obj1, Delta obj2) {
                    return obj1.getLastRecordUpdate().compareTo(obj2.getLastRecordUpdate());
                }
            });
            log.debug("CookiesData with Deltas sorted "+pixelData);
            //We have sorted the list of deltas by date with the earliest one at index 0 and the latest one at index n-1

            for (Delta delta : origDeltas) {
                log.debug("Processing delta "+delta);
                
                if (pixelData.getLastDeltaApplied() != null && delta.getLastRecordUpdate().before(pixelData.getLastDeltaApplied())){
                    //we need to log an error and skip this delta.
                    log.error("Ignoring Delta " + delta.getUtValues() + " as its timestamp (" + delta.getLastRecordUpdate() +
                            ") is before the " + "cookie's last delta applied timestamp (" + pixelData.getLastDeltaApplied() + ")");
                } else {
                    // Check macros
                    // See if there are any macros - then we cannot replace tUTvalues with deltas and so would have to remove
                    // the delta
                    if (!hasMacros(delta.getUtValues())){
                        //Delta has no macros so replace cookie's UT* values............
                        log.debug("Delta " + delta + " has no macro and so replace CookiesData's UT* values.");
    
                        for(UTIndex index : delta.getUtValues().keySet()){
                            pixelData.getUtValues().put(index, delta.getUtValues().get(index));
                        }
                        pixelData.setLastEvent(delta.getLastRecordUpdate());
                    } else {
                        log.debug("Delta "+ delta + " has macros");
                        if (delta.getLastDeltaAdded() == null){
                            // First time this delta is seen: stamp it and keep it in the
                            // pixel data's delta list
                            delta.setLastDeltaAdded(new Date());
                            pixelData.getDeltas().add(delta);
                            pixelData.setLastEvent(delta.getLastRecordUpdate());
                        }
                        else {                        
                            if ((new Date().getTime()-delta.getLastDeltaAdded().getTime() >= applyDeltaInterval)){
                                //We merge this delta's information into pixelData.getUtValues() map.
                                //We need to replace all the macros in pixelData by checking both
                                //delta.getUtValues() and pixelData.getUtValues() maps. Only the latter
                                //will be the values that need to be stored
                                Map<UTIndex, String> utValues = applyDeltaAndReplaceMacros(pixelData, delta);
                                pixelData.setUtValues(utValues);
                                pixelData.setLastDeltaApplied(delta.getLastRecordUpdate());
                            } else if ((new Date().getTime()-delta.getLastDeltaAdded().getTime() < applyDeltaInterval)) {
                                //Macros are still within the interval, so keep the delta and move on.
                                pixelData.getDeltas().add(delta);
                                pixelData.setLastEvent(delta.getLastRecordUpdate());
                            }
                        }
                           
                    }
                        
                        
                }
            }//end of delta processing
        }

        return pixelData;
    }
    
    /*
     * Add the deltas to cookie data
     */
    public CookiesData applyDeltas(CookiesData originalCookiesData, int applyDeltaInterval){
        CookiesData cookiesData = new CookiesData(originalCookiesData.getLastUpdate(),originalCookiesData.getUserId(), originalCookiesData.getAdvertiserId(), originalCookiesData.getPixels());
        //new ArrayList<PixelData>() would be pointless here. Thus, we get all the pixels in the object on creation
        
        log.debug("Created cookiesData ["+cookiesData+"] from original ["+originalCookiesData+"]");

        log.debug("Starting to process pixels...");
        
        for (PixelData pixelData : cookiesData.getPixels()) {
            log.debug("Processing pixelData ["+pixelData+"]");
            
            //If the lastDeltaApplied has not been set, we are setting it here.
            if (pixelData.getLastDeltaApplied() == null){
                log.debug("PixelData's lastDeltaApplied is null.... setting lastDeltaApplied to "+new Date(0));
                pixelData.setLastDeltaApplied(new Date(0));
            }
            
            if (pixelData.getUtValues() == null){
                pixelData.setUtValues(new HashMap<UTIndex, String>());
                log.debug("PixelData.utValues was null - set it with empty list! ["+pixelData+"]");
            }
            
            if ((pixelData.getDeltas() != null  && pixelData.getDeltas().size() > 0)){
                log.debug("Sorting pixelData.deltas...");
                Delta[] origDeltas = pixelData.getDeltas().toArray(new Delta[0]);
                Arrays.sort(origDeltas, new Comparator<Delta>() {
                    public int compare(Delta obj1, Delta obj2) {
                        return obj1.getLastRecordUpdate().compareTo(obj2.getLastRecordUpdate());
                    }
                });
                pixelData.setDeltas(new ArrayList<Delta>());

                for (Delta delta : origDeltas) {
                    log.debug("Processing delta "+delta);
                    
                    if (pixelData.getLastDeltaApplied() != null && delta.getLastRecordUpdate().before(pixelData.getLastDeltaApplied())){
                        //we need to log an error and skip this delta.
                        log.error("Ignoring Delta " + delta.getUtValues() + " as its timestamp (" + delta.getLastRecordUpdate() +
                                ") is before the " + "cookie's last delta applied timestamp (" + pixelData.getLastDeltaApplied() + ")");
                    } else {
                        // Check macros
                        // See if there are any macros - then we cannot replace tUTvalues with deltas and so would have to remove
                        // the delta
                        if (!hasMacros(delta.getUtValues())){
                            //Delta has no macros so replace cookie's UT* values............
                            log.debug("Delta " + delta + " has no macro and so replace PixelData's UT* values.");
        
                            for(UTIndex index : delta.getUtValues().keySet()){
                                pixelData.getUtValues().put(index, delta.getUtValues().get(index));
                            }
                            pixelData.setLastEvent(delta.getLastRecordUpdate());
                            log.debug("PixelData after replacing UTValues - ["+pixelData+"]");
                        } else {
                            log.debug("Delta "+ delta + " has macros");
                            if (delta.getLastDeltaAdded() == null){
                                // First time this delta is seen: stamp it and keep it in the
                                // pixel data's delta list
                                delta.setLastDeltaAdded(new Date());
                                pixelData.getDeltas().add(delta);
                                pixelData.setLastEvent(delta.getLastRecordUpdate());
                                log.debug("Delta's lastDeltaAdded was empty, so adding delta to the list ["+pixelData+"]");
                            } else
                            {
                                if ((new Date().getTime()-delta.getLastDeltaAdded().getTime() >= applyDeltaInterval)){
                                    //We merge this delta's information into pixelData.getUtValues() map.
                                    //We need to replace all the macros in pixelData by checking both
                                    //delta.getUtValues() and pixelData.getUtValues() maps. Only the latter
                                    //will be the values that need to be stored
                                    Map<UTIndex, String> utValues = applyDeltaAndReplaceMacros(pixelData, delta);
                                    pixelData.setUtValues(utValues);
                                    pixelData.setLastDeltaApplied(delta.getLastRecordUpdate());
                                    log.debug("Delta was merged since it has lived for the delta interval. ["+pixelData+"]");
                                } else if ((new Date().getTime()-delta.getLastDeltaAdded().getTime() < applyDeltaInterval)) {
                                    //Macros are still within the interval, so keep the delta and move on.
                                    pixelData.getDeltas().add(delta);
                                    pixelData.setLastEvent(delta.getLastRecordUpdate());
                                    log.debug("Delta will continue to stay as a delta. ["+pixelData+"]");
                                }
                            }
                               
                        }
                            
                            
                    }
                }//end of delta processing
            }
        }

        return cookiesData;
    }
    
    private Map<UTIndex, String> applyDeltaAndReplaceMacros(
            PixelData pixelDataObj, Delta deltaObj) {

        // Starts from the stored values, so keys the delta lacks are kept.
        Map<UTIndex, String> utValues = new HashMap<UTIndex, String>(pixelDataObj.getUtValues());

        for (UTIndex utIndex : deltaObj.getUtValues().keySet()){
            String val = deltaObj.getUtValues().get(utIndex);
            log.debug("Getting value for "+utIndex.toString()+" - "+val);
            String value = getValue(pixelDataObj.getUtValues(), val);
            log.debug("Got value for "+utIndex.toString()+" - "+value);
            utValues.put(utIndex, value);
        }

        return utValues;
    }

    private boolean hasMacros(Map<UTIndex, String> utValues) {
        boolean hasMacros = false;

        for(String value : utValues.values()) {
            if (requiresNormalization(value)){
                hasMacros = true;
                break;
            }
        }

        return hasMacros;
    }
    
    private String getValue(Map<UTIndex, String> utValues, String paramValue){
        String retVal = "";
        if (requiresNormalization(paramValue)){
            log.debug("Value "+paramValue+" requires normalization.");
            retVal = normalizeValue(utValues, paramValue);
        }else {
            retVal = paramValue;
        }
        return retVal;
    }
    
    private static final String MACRO_IDENTIFIER = "^(";
    private static final int MACRO_IDENTIFIER_LENGTH =  MACRO_IDENTIFIER.length();
    private static final String MACRO_RETARGETING_PIXEL_IDENTIFIER = "t_rt_";
    private static final int MACRO_RETARGETING_PIXEL_IDENTIFIER_LENGTH =  MACRO_RETARGETING_PIXEL_IDENTIFIER.length();
    
    private String normalizeValue(Map<UTIndex, String> utValues, String value) {
        
        log.debug("Normalizing value - "+value);
        int index = value.indexOf(MACRO_IDENTIFIER);
        
        // This case should never happen but since we invoke normalize only when requiresNormalization() returns true
        // it is + ve the value contains ^(
        if (index == -1){
            return value;
        }
        
        int paramNameIndex = index+MACRO_IDENTIFIER_LENGTH;
        int endIndex = value.indexOf(")", index);
        
        if (endIndex == -1){
            /*
                 * This means the string is not really a macro string
                 * - We have nothing else to do
                 */
            return value;                
        }

        /*
         * Normalize for only a particular kind of macro
         */        
        String paramName = value.substring(paramNameIndex, endIndex);
        String paramValue = null;
        log.debug("Normalizing value for "+paramName);
    
        /*
         * We have the macro string between the 2 indices that we have.
         * Strip the retargeting pixel prefix to get the key
         */
        paramName = paramName.length() < Utils.MACRO_RETARGETING_PIXEL_IDENTIFIER_LENGTH ? "" : paramName.substring(Utils.MACRO_RETARGETING_PIXEL_IDENTIFIER_LENGTH);
    
        /*
         * Look the key up in the utValues we have been passed
         */
        paramValue = "";
        try {
            paramValue =  utValues.get(UTIndex.valueOf(paramName.toUpperCase()));
            paramValue = paramValue == null || paramValue.trim().equals("")? "" : paramValue;
        } catch (IllegalArgumentException iae){
            log.debug("No value found for key "+paramName.toUpperCase()+" in utValues");
        }
    
        log.debug("Original value of "+paramName+" is <"+paramValue+">");
        // Scenario: Replace the macro with the value if it is present within utValues
        // Otherwise, just replace it with blank
        String retVal = null;
        String macroStr = value.substring(index, endIndex+1);
        log.debug("Macro string is "+macroStr);
        retVal = value.replace(macroStr, paramValue);
    
        /*
         * Remove a leading or trailing ",", or collapse ",,"
         */
        if (retVal.startsWith(",")){
            retVal = retVal.substring(1);
        } else if (retVal.endsWith(",")){
            retVal = retVal.substring(0, retVal.length()-1);
        } else if (retVal.contains(",,")){
            retVal = retVal.replace(",,", ",");
        }
        
        log.debug("Value of "+paramName+" is <"+retVal+"> after normalization.");

        /*
             * Check if the normalized value requires further normalization
             */
    
        if (requiresNormalization(retVal)){
            return normalizeValue(utValues, retVal);
        }
        else {
            return retVal;
        }
    }

    private boolean requiresNormalization(String paramValue) {
        return paramValue != null && paramValue.indexOf(MACRO_IDENTIFIER) != -1;
    }

    
}
