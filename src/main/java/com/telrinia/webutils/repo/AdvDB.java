/*
 * Holds one shared registry that maps each AdvDB.Type to an AdvInfoCache. The static block builds
 * the instance and registers caches for six types, leaving CONTAINER_PIXEL_INFO and ANY without
 * one; callers look caches up by type through getIndex.
 */
package com.telrinia.webutils.repo;

import com.telrinia.webutils.repo.domain.BannerInfo;
import com.telrinia.webutils.repo.domain.PixelInfo;
import com.telrinia.webutils.repo.domain.PlacementInfo;
import com.telrinia.webutils.repo.domain.TagInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AdvDB {
	
	static Logger log = Logger.getLogger(AdvDB.class);
	private static AdvDB g_DB = null;
	private Map<Type, AdvInfoCache> indices = new HashMap<Type, AdvInfoCache>();
	
	static {
		AdvDB db = AdvDB.getInstance();
		db.addIndex(Type.BANNER_INFO, new AdvInfoCache<String, BannerInfo>());
		db.addIndex(Type.PIXEL_INFO, new AdvInfoCache<Integer, PixelInfo>());
		db.addIndex(Type.TAG_INFO, new AdvInfoCache<Integer, TagInfo>());
		db.addIndex(Type.PLACEMENT_INFO, new AdvInfoCache<String, PlacementInfo>());
		db.addIndex(Type.ADTYPE_INFO, new AdvInfoCache<Integer, StringBuffer>());
		db.addIndex(Type.ADVNAME_INFO, new AdvInfoCache<Integer, String>());
	}
	
	public static enum Type {
		BANNER_INFO,
		PIXEL_INFO,
		TAG_INFO,
		ADTYPE_INFO,
		PLACEMENT_INFO,
		ADVNAME_INFO,
		CONTAINER_PIXEL_INFO,
		ANY
	}
	
	/**
	 * Builds the instance lazily, checking for null again under the class lock so that two racing
	 * threads create only one.
	 */
	public static AdvDB getInstance() {
		if (g_DB == null) {
			synchronized(AdvDB.class) {
				if (g_DB == null) {
					g_DB = new AdvDB();
				}
			}
		}
		return g_DB;
	}
	
	public void addIndex(Type type, AdvInfoCache<?,?> index) {
		this.indices.put(type, index);
	}
	
	/**
	 * Returns null for a type with no registered cache, such as ANY.
	 */
	public AdvInfoCache<?, ?> getIndex(Type type) {
		return this.indices.get(type);
	}
	
	public boolean hasIndex(Type type) {
		return this.indices.containsKey(type);
	}
	
	public void deleteIndex(Type type) {
		indices.remove(type);
	}
	
	/**
	 * Gives each registered type except ANY with its cache size, e.g. "PIXEL_INFO: size = 3. ", in
	 * HashMap iteration order.
	 */
	public String getDetails() {
		StringBuffer buff = new StringBuffer();
		Set<Type> keys = this.indices.keySet();
		for (Type t : keys) {
			if (t != Type.ANY) {
				buff.append( t.name() + ": size = " + this.indices.get(t).getSize() + ". ");
			}
		}
		return buff.toString();
	}
}
