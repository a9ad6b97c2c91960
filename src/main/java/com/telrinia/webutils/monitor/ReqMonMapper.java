/*
 * Groups string-to-string maps under a type key, one map per type; adding a map for an existing
 * type replaces the earlier one. getMapTypes returns the live HashMap key view, not a copy.
 */
package com.telrinia.webutils.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReqMonMapper
{
   private Map<String,Map<String,String>> dataMap = new HashMap<String,Map<String,String>>();

   public ReqMonMapper()
   {
   }

   public void addDataMap( String type, Map<String,String> dm )
   {
      if ( dataMap == null )
      {
         dataMap = new HashMap<String,Map<String,String>>();
      }
      dataMap.put( type, dm );
   }

   public Set<String> getMapTypes()
   {
      return dataMap.keySet();
   }

   /**
    * Returns null for a type never added.
    */
   public Map<String,String> getDataMap( String type )
   {
      return dataMap.get( type );
   }

}
