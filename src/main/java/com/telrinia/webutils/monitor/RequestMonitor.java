/*
 * Holds one shared, lazily created history of the latest ReqMonMapper entries, capped at
 * MAX_HISTORY. addReqResp and getReqResp both lock the instance, and readers get a copy of the
 * list that later additions do not change.
 */
package com.telrinia.webutils.monitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RequestMonitor
{
   private static final int MAX_HISTORY = 1;
   private LinkedList<ReqMonMapper> reqRespPair;
   /**
    * Volatile, so a thread that sees a non-null instance in getInstance's unlocked check also sees
    * it fully constructed.
    */
   private static volatile RequestMonitor instance = null;

   public static RequestMonitor getInstance()
   {
      if ( null == instance )
      {
         synchronized ( RequestMonitor.class )
         {
            if ( null == instance )
            {
               instance = new RequestMonitor();
            }
         }
      } // if
      return instance;
   } // getInstance

   private RequestMonitor()
   {
      reqRespPair = new LinkedList<ReqMonMapper>();
   }

   public synchronized void addReqResp( ReqMonMapper reqresp )
   {
      // Drops the oldest entries until there is room; with MAX_HISTORY at 1, the list is emptied
      // before every add, so only the newest entry is kept.
      while ( reqRespPair.size() >= MAX_HISTORY )
      {
         reqRespPair.removeFirst();
      }
      reqRespPair.add( reqresp );
   }

   public synchronized List<ReqMonMapper> getReqResp()
   {
      List<ReqMonMapper> result = new ArrayList<ReqMonMapper>();
      result.addAll( reqRespPair );
      return result;
   }

}
