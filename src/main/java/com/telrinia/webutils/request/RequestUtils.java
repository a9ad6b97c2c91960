/*
 * Parses URL query strings: one method decodes every name/value pair into a map, and the other
 * pulls out one raw value by name.
 */
package com.telrinia.webutils.request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestUtils {

    /**
     * Each match is a name up to '=', then a value up to '&', then the '&' characters that follow.
     */
    private static String QUERY_STRING_REGEX  = "([^=]*)=([^&]*)&*";
    private static Pattern QUERY_STRING_PARSER = Pattern.compile(QUERY_STRING_REGEX);

    public static Map<String, String> parseQueryString(String qs) throws UnsupportedEncodingException {
        return parseQueryString(qs, "utf-8");
    }


    public static Map<String, String> parseQueryString(String qs, String encoding) throws UnsupportedEncodingException {
        if (qs == null || "".equals(qs.trim()) || encoding == null) {
            // Null or blank text, or a null encoding, gives null rather than an empty map.
            return null;
        }
        Map<String, String> retVal = new HashMap<String, String>();
        Matcher m = QUERY_STRING_PARSER.matcher(qs);
        while(m.find()) {
            // Only values are decoded, and a repeated name keeps its last value; "a=1&b=x%20y"
            // gives a→"1" and b→"x y".
            retVal.put(m.group(1), URLDecoder.decode(m.group(2), encoding));
        }
        return retVal;
    }

    public static String getParamValue(String qs, String paramName) {
        int startIndex = qs.indexOf(paramName + "=");
        // Skip matches inside a longer name: the name starts the string or follows '&'
        while (startIndex > 0 && qs.charAt(startIndex - 1) != '&') {
            startIndex = qs.indexOf(paramName + "=", startIndex + 1);
        }
        if (startIndex != -1) {
            // Example: for "id" in "xid=1&id=2", the match at 1 follows 'x' and is skipped, while
            // the match at 6 follows '&'; no '&' comes after it, so the rest, "2", is returned
            // undecoded.
            int endIndex = qs.indexOf("&", startIndex);
            if (endIndex != -1)
                return qs.substring(startIndex + paramName.length() + "=".length(), endIndex);
            else {
                return qs.substring(startIndex + paramName.length() + "=".length());
            }
        }
        // Reached when the name never appears at the start of the string or after an '&'.
        return null;
    }

}
