/*
 * Rewrites the values of a parameter map by replacing two kinds of inline macros. Retargeting
 * macros start with "^(t_rt_" and are filled from pixel data for the advertiser and user. Query
 * macros start with "^(t_qp_" and are filled from a second map of query values. For each entry,
 * replaceMacroValue has getMacros or getCustomMacros find up to ten macros, each Macro or
 * CustomMacro constructor parses one into a start, an end and a replacement source, and the update
 * methods rebuild the string through constructString. Pixel data is looked up at most once per
 * call and shared by all entries, and a macro that cannot be parsed keeps end at -1 and is copied
 * through unchanged.
 */
package com.telrinia.webutils.cookie;

import com.telrinia.webutils.cookie.retargeting.RetargetingCookieData;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieUtils;
import com.telrinia.webutils.cookie.retargeting.RetargetingPixelData;
import com.telrinia.webutils.yahoo.YahooDataDecryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MacroReplacer
{
  private static final Logger log = Logger.getLogger(MacroReplacer.class);

  /**
   * A macro runs from its prefix to the first ')' after it; the prefix length is used to step past
   * a found prefix before searching for the next one.
   */
  protected final static String MACRO_IDENTIFIER = "^(t_rt_";
  protected final static int MACRO_IDENTIFIER_LENGTH = MACRO_IDENTIFIER.length();
  protected final static String PIXEL_ID_MACRO = "_pxid";
  protected final static String PIXEL_TS_MACRO = "_pxts";
  protected final static String PIXEL_VALUE_MACRO = "_ut";
  protected final static String OPT_OUT_COOKIE_STRING = "OPT-OUT";
  protected final static String CUSTOM_PARAM_MACRO_IDENTIFIER = "^(t_qp_";
  protected final static int CUSTOM_PARAM_MACRO_IDENTIFIER_LENGTH = CUSTOM_PARAM_MACRO_IDENTIFIER.length();

  /**
   * In each value, macros past the tenth of a kind are not parsed, so they are copied unchanged
   * with the rest of the text.
   */
  private final static int MAX_NUMBER_OF_RETARGETING_MACROS = 10;
  private final static int MAX_NUMBER_OF_CUSTOM_MACROS = 10;

  /**
   * Enables both macro kinds.
   */
  public static HashMap<String, String>replaceMacroValue(HashMap<String, String> paramMap, RetargetingCookieData cookie, long advId, String userid, HashMap<String, String> customQueryParamValueMap) throws IOException
  {
     return replaceMacroValue(paramMap, cookie,advId, userid, customQueryParamValueMap, false, false);
  }

  /**
   * Returns a new map with the same keys, or null when no value contained an enabled prefix, even
   * if every macro found was left unchanged. paramMap itself is not modified, but
   * customQueryParamValueMap may gain decrypted entries. Retargeting macros in a value are
   * replaced before query macros.
   */
  public static HashMap<String, String>replaceMacroValue(HashMap<String, String> paramMap, RetargetingCookieData cookie, long advId, String userid, HashMap<String, String> customQueryParamValueMap, boolean ignoreRetargetingMacros, boolean ignoreQueryMacros) throws IOException
  {
    HashMap <String, String> finishHash = new HashMap<String, String>();
    // getData makes the pixel lookup run once per call even if it returns null, so later values
    // reuse the same data or get empty replacements.
    boolean getData = true;
    boolean macroReplaced = false;
    RetargetingPixelData data = null;
    for (String key:paramMap.keySet())
    {
      String value = paramMap.get(key);
      if (!ignoreRetargetingMacros)
      {
        if (value != null && value.contains(MACRO_IDENTIFIER))
        {
          List<Macro> macros = getMacros(value, key);
          // get the retargeting data
          if (data == null && getData)
          {
            getData = false;
            if (cookie == null)
            {
              cookie = new RetargetingCookieData();
            }
            // The pixel IDs come only from the first macro of whichever macro-bearing value the
            // HashMap iteration reaches first, so the choice follows key iteration order.
            data = RetargetingCookieUtils.getAdvPixelData(advId, userid, macros.get(0).getPixelIds(), cookie);
          }
          value = updateValueUsingMacros(value, data, macros);
          macroReplaced = true;
        }
      }

      if (!ignoreQueryMacros)
      {
        if (value != null && value.contains(CUSTOM_PARAM_MACRO_IDENTIFIER))
        {
          List<CustomMacro> macros = getCustomMacros(value, key, customQueryParamValueMap);
          value = updateValueUsingCustomMacros(value, macros);
          macroReplaced = true;
        }
      }

      finishHash.put(key, value);
    }

    if (!macroReplaced)
    {
        return null;
    }
    return finishHash;
  }

  /**
   * Copies the text between macros and substitutes each one in order; with no pixel data, every
   * macro that has an end becomes empty. Text after the last macro, including any macros past the
   * limit, is appended at the end.
   */
  private static String updateValueUsingMacros(String value, RetargetingPixelData data, List<Macro>macros)
  {
    if (value == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    int currentPos = 0;
    for (Macro macro : macros)
    {
      if (data == null)
      {
        currentPos = constructString(value, sb, currentPos, macro.start, macro.end, "");
      }
      else
      {     
        // A positive n selects data.getValue(n).
        switch (macro.propertyValue)
        {
          case Macro.MACRO_PROPERTY_VALUE_PIXELTS:
            currentPos = constructString(value, sb, currentPos, macro.start, macro.end, Long.toString(data.getTimestamp()));
            break;
          case Macro.MACRO_PROPERTY_VALUE_PIXELID:
            currentPos = constructString(value, sb, currentPos, macro.start, macro.end, Integer.toString(data.getPixelId()));
            break;
          // Value 0 comes from a malformed macro or a "_ut0" suffix and yields an empty string.
          case Macro.MACRO_PROPERTY_VALUE_INVALID:
            currentPos = constructString(value, sb, currentPos, macro.start, macro.end, "");
            break;
          default:
            currentPos = constructString(value, sb, currentPos, macro.start, macro.end, data.getValue(macro.propertyValue));
        }
      }
    }
    if (currentPos < value.length())
    {
      sb.append(value.substring(currentPos));
    }
    return sb.toString();
  }

  /**
   * A query macro whose parameter has no value in the map is removed, since constructString
   * appends nothing for a null replacement; one with end -1 is kept as written.
   */
  private static String updateValueUsingCustomMacros(String value, List<CustomMacro>macros)
  {
    if (value == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    int currentPos = 0;
    for (CustomMacro macro : macros)
    {
      currentPos = constructString(value, sb, currentPos, macro.start, macro.end, macro.variable);
    }
    if (currentPos < value.length())
    {
      sb.append(value.substring(currentPos));
    }
    return sb.toString();
  }

  /**
   * Appends the text from currentPos up to the macro. It then appends the replacement and returns
   * the index after ')', or, when macroEnd is -1, appends nothing and returns macroStart so the
   * macro text is copied with the next segment. Example: for "a^(t_qp_x)b" with currentPos 0,
   * start 1, end 9 and replacement "7", it builds "a7" and returns 10, and the caller then appends
   * "b".
   */
  private static int constructString(String value, StringBuilder sb, int currentPos, int macroStart, int macroEnd, String replaceVal)
  {
    if (macroStart > 0)
    {
      sb.append(value.substring(currentPos, macroStart));
    }
    if (macroEnd == -1)
    {
      currentPos = macroStart;
    }
    else
    {
      if (replaceVal != null)
      {
        sb.append(replaceVal);
      }
      currentPos = macroEnd+1;
    }
    return currentPos;
  }


  /**
   * Finds each prefix from left to right; because the search advances only by the prefix length, a
   * prefix nested inside another macro's parentheses is found as a macro of its own.
   */
  private static List <Macro> getMacros(String value, String mKey) {
    ArrayList<Macro>retList = new ArrayList<Macro>();

    int startingIndex = 0;
    int index = 0;
    int numberOfMacrosFound = 0;
    while (startingIndex < value.length())
    {
      index = value.indexOf(MACRO_IDENTIFIER, startingIndex);
      if (index == -1)
      {
        break;
      }
      if (numberOfMacrosFound >= MAX_NUMBER_OF_RETARGETING_MACROS){
        break;
      }

      Macro m = new Macro(value, mKey, index);
      retList.add(m);
      numberOfMacrosFound++;
      startingIndex = index + MACRO_IDENTIFIER_LENGTH;
    }

    return retList;

  }

  /**
   * Same scan as getMacros for the query prefix; paramMap is the query value map, and each
   * CustomMacro may add to it.
   */
  private static List <CustomMacro> getCustomMacros(String value, String mKey, HashMap<String, String> paramMap) {
    ArrayList<CustomMacro>retList = new ArrayList<CustomMacro>();

    int startingIndex = 0;
    int index = 0;
    int numberOfMacrosFound = 0;
    while (startingIndex < value.length())
    {
      index = value.indexOf(CUSTOM_PARAM_MACRO_IDENTIFIER, startingIndex);
      if (index == -1)
      {
        break;
      }
      if (numberOfMacrosFound >= MAX_NUMBER_OF_CUSTOM_MACROS){
        break;
      }

      CustomMacro m = new CustomMacro(value, mKey, index, paramMap);
      retList.add(m);
      numberOfMacrosFound++;
      startingIndex = index + CUSTOM_PARAM_MACRO_IDENTIFIER_LENGTH;
    }

    return retList;

  }

  /**
   * Parses one "^(t_qp_name)" macro: variable becomes the query map's value for name, or stays
   * null when the name is absent, the macro is malformed or an error occurs.
   */
  protected static class CustomMacro extends MacroReplacer
  {
    private static final Logger log = Logger.getLogger(CustomMacro.class);
    private static final String YUD_DECRYPTED = "TELRINIA_INTERNAL_YUD_DECRYPTED_FLAG";
    private static final String YUD_IDENTIFIER = "yud:";
    private static final String YUD_PARAM = "yud";

    protected String variable;
    protected int start;
    protected int end;
    protected String key;

    protected CustomMacro(String value, String mKey, int startingIndex, HashMap<String, String> paramMap)
    {
      try
      {
        key = mKey;  
        start = value.indexOf(CUSTOM_PARAM_MACRO_IDENTIFIER, startingIndex);
        if (start == -1)
        {
          end = -1;
          variable = null;
          return;
        }
        // The parameter name is everything between the prefix and the first ')'.
        end = value.indexOf(')', start+CUSTOM_PARAM_MACRO_IDENTIFIER_LENGTH);
        if (end == -1)
        {
          log.error("Invalid Macro for: "+key+" = "+value+". Macro is not ended properly");
          variable = null;
          return;
        }

        //check for the end of other macro
        int nextCustomMacroIndex = value.indexOf(CUSTOM_PARAM_MACRO_IDENTIFIER, start+CUSTOM_PARAM_MACRO_IDENTIFIER_LENGTH);
        int nextMacroIndex = value.indexOf(MACRO_IDENTIFIER, start+CUSTOM_PARAM_MACRO_IDENTIFIER_LENGTH);
        // If another macro of either kind starts before this ')', this one is left unchanged, so
        // in "^(t_qp_a^(t_qp_b)" only the inner macro is replaced.
        if ((nextCustomMacroIndex < end && nextCustomMacroIndex !=-1) || (nextMacroIndex < end && nextMacroIndex !=-1))
        {
          end = -1;
          return;
        }

        String param = value.substring(start + CUSTOM_PARAM_MACRO_IDENTIFIER_LENGTH, end);

        // The "yud:" test ignores case, but the lookup below uses the name as written, while
        // decrypted entries are stored under lowercase "yud:" plus each key. The flag entry limits
        // decryption of the "yud" query value to once per map, so later macros reuse the stored
        // results.
        if (param.toLowerCase().startsWith(YUD_IDENTIFIER) && !paramMap.containsKey(YUD_DECRYPTED))
        {
          //the param starts with yud: and the yud has not been parsed in the paramMap
          Map<String, String> values = YahooDataDecryptor.parseEncryptedYahooParams(paramMap.get(YUD_PARAM));
          for (String key:values.keySet())
          {
            paramMap.put(YUD_IDENTIFIER+key, values.get(key));
          }
          paramMap.put(YUD_DECRYPTED, "true");
        }

        variable = paramMap.get(param);
      }
      catch (Throwable t)
      {
        log.error("Error constructing macro: ", t);
        end = -1;
        variable = null;

      }

    }
  }

  /**
   * Parses one retargeting macro into an optional pixel-ID text in variable and a propertyValue:
   * -1 for pixel ID, -2 for timestamp, 0 for invalid, or a positive index into the pixel data's
   * values. The suffixes are tested in the order "_pxid", "_pxts", "_ut".
   */
  protected static class Macro extends MacroReplacer
  {
    private final static int MACRO_PROPERTY_VALUE_INVALID = 0;
    private final static int MACRO_PROPERTY_VALUE_PIXELID = -1;
    private final static int MACRO_PROPERTY_VALUE_PIXELTS = -2;
    private static final Logger log = Logger.getLogger(Macro.class);

    protected String variable;
    protected int start;
    protected int end;
    protected String key;
    protected String type;
    protected int propertyValue;

    protected Macro(String value, String mKey, int startingIndex)
    {
      try
      {
        key = mKey;
        start = value.indexOf(MACRO_IDENTIFIER, startingIndex);
        if (start == -1)
        {
          end = -1;
          variable = null;
          propertyValue = MACRO_PROPERTY_VALUE_INVALID;
          return;
        }
        end = value.indexOf(')', start+MACRO_IDENTIFIER_LENGTH);
        if (end == -1)
        {
          log.error("Invalid Macro for: "+key+" = "+value+". Macro is not ended properly");
          variable = null;
          propertyValue = MACRO_PROPERTY_VALUE_INVALID;
          return;
        }

        // The text includes the prefix, whose trailing '_' lets a bare "^(t_rt_pxid)" or
        // "^(t_rt_ut1)" match, and excludes the ')'.
        String macro = value.substring(start, end);

        if (macro.contains(PIXEL_ID_MACRO))
        {
          type = PIXEL_ID_MACRO;
          // The pixel-id list ends at the first '_' after the prefix: "^(t_rt_12|34_pxid)" gives
          // "12|34". An '_' past this macro's ')' belongs to later text, so there is no list.
          int endPixelId = value.indexOf('_', start+MACRO_IDENTIFIER_LENGTH);

          //check for the end of other macro
          int nextMacroIndex = value.indexOf(MACRO_IDENTIFIER, start+MACRO_IDENTIFIER_LENGTH);
          int nextCustomMacroIndex = value.indexOf(CUSTOM_PARAM_MACRO_IDENTIFIER, start+MACRO_IDENTIFIER_LENGTH);
          if ((nextMacroIndex < end && nextMacroIndex !=-1) || (nextCustomMacroIndex < end && nextCustomMacroIndex !=-1))
          {
            end = -1;
          }
          else
          {
            // get the variable name if the macro is something like ^(t_rt_ads_pxid)
            if (endPixelId != -1 && endPixelId < end)
            {
              variable = value.substring(start + MACRO_IDENTIFIER_LENGTH, endPixelId);
              propertyValue = MACRO_PROPERTY_VALUE_PIXELID;
            }
            else
            {
              // if nothing precedes pxid, then use the default pixel
              propertyValue = MACRO_PROPERTY_VALUE_PIXELID;
            }
          }
        }
        else if (macro.contains(PIXEL_TS_MACRO))
        {
          type = PIXEL_TS_MACRO;
          // As with pixel IDs, the ID list ends at the first '_' after the prefix.
          int endPixelId = value.indexOf('_', start+MACRO_IDENTIFIER_LENGTH);

          //check for the end of other macro
          int nextMacroIndex = value.indexOf(MACRO_IDENTIFIER, start+MACRO_IDENTIFIER_LENGTH);
          int nextCustomMacroIndex = value.indexOf(CUSTOM_PARAM_MACRO_IDENTIFIER, start+MACRO_IDENTIFIER_LENGTH);
          if ((nextMacroIndex < end && nextMacroIndex !=-1) || (nextCustomMacroIndex < end && nextCustomMacroIndex !=-1))
          {
            end = -1;
          }
          else
          {
            // get the variable name if the macro is something like ^(t_rt_ads_pxts)
            if (endPixelId != -1 && endPixelId < end)
            {
              variable = value.substring(start + MACRO_IDENTIFIER_LENGTH, endPixelId);
              propertyValue = MACRO_PROPERTY_VALUE_PIXELTS;
            }
            else
            {
              // if nothing precedes pxts, then use the default pixel
              propertyValue = MACRO_PROPERTY_VALUE_PIXELTS;
            }
          }
        }

        else if (macro.contains(PIXEL_VALUE_MACRO))
        {
          // type holds the whole macro body; for "^(t_rt_ads_ut1)" it is "ads_ut1", which gives
          // variable "ads" and index 1.
          type = value.substring(start + MACRO_IDENTIFIER_LENGTH, end);

          int endPixelId = type.indexOf('_');

          //check for the end of other macro
          int nextMacroIndex = value.indexOf(MACRO_IDENTIFIER, start+MACRO_IDENTIFIER_LENGTH);
          int nextCustomMacroIndex = value.indexOf(CUSTOM_PARAM_MACRO_IDENTIFIER, start+MACRO_IDENTIFIER_LENGTH);
          if ((nextMacroIndex < end && nextMacroIndex !=-1) || (nextCustomMacroIndex < end && nextCustomMacroIndex !=-1))
          {
            end = -1;
          }
          else
          {
            // get the variable name if the macro is something like ^(t_rt_ads_ut1) for pixel id ads and value 1
            if (endPixelId != -1)
            {
              variable = type.substring(0, endPixelId);
              // Only the one character before ')' is parsed, so indexes run from 0 to 9; a
              // non-digit throws, and the catch leaves the macro unchanged.
              propertyValue = Integer.parseInt(value.substring(end-1, end));
            }
            else
            {
              // if nothing precedes ut, then use the default pixel
              propertyValue = Integer.parseInt(value.substring(end-1, end));
            }
          }
        }
        else
        {
          log.error("Invalid Macro for: "+key+" = "+value);
          variable = null;
          propertyValue = MACRO_PROPERTY_VALUE_INVALID;
          end = -1;
        }

      }
      catch (Throwable t)
      {
        // Any exception leaves end at -1, so the macro text is kept.
        log.error("Error constructing macro: ", t);
        end = -1;
        variable = null;
        propertyValue = MACRO_PROPERTY_VALUE_PIXELID;

      }
    }

    /**
     * Splits variable on '|' and logs and skips bad tokens, so "12|x|34" gives [12, 34]. Returns
     * null when the macro named no IDs, and that null is passed on as the lookup's ID list.
     */
    protected ArrayList <Integer> getPixelIds()
    {
      try
      {
        if (variable == null)
		{
			return null;
		}

        ArrayList <Integer> pixIds = new ArrayList <Integer>();
        StringTokenizer st = new StringTokenizer(variable, "|");
        while(st.hasMoreTokens())
        {
          String s = st.nextToken();
          try
          {
            pixIds.add(Integer.valueOf(s));
          }
          catch(NumberFormatException e)
          {
            log.error("Error when parsing macro for pixel ids, invalid integer: "+s);
          }
        }

        return pixIds;
      }
      catch (Throwable t)
      {
        log.error("Error when parsing macro for pixel ids", t);
        return null;
      }
    }
  }
}
