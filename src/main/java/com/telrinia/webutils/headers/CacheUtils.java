package com.telrinia.webutils.headers;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

public class CacheUtils {

    public static void addNoCacheHeaders( HttpServletResponse response)
    {
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "max-age=0, no-cache, no-store, private, must-revalidate, s-maxage=0"); 
        //set this with the current date, in the HTTP date format
        response.setDateHeader("Expires", Calendar.getInstance().getTimeInMillis());
    }

    /**
     * setHeader replaces earlier values, so this overrides a prior addNoCacheHeaders. maxage, in
     * seconds, is written verbatim after "max-age=".
     */
    public static void addCacheHeaders( HttpServletResponse response, long maxage, Date expires)
    {
        response.setHeader("Pragma", "cache");
        response.setHeader("Cache-Control", "cache,store,max-age=" + maxage); 
        response.setDateHeader("Expires", expires.getTime());
    }

}
