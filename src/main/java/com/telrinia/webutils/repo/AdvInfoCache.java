package com.telrinia.webutils.repo;

import com.telrinia.utils.data.RWLockedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Key-value cache backed by a read/write locked tree map.
 */
public class AdvInfoCache<K,V> {
	
	private RWLockedTreeMap<K,V> index = new RWLockedTreeMap<K, V>();

	 /**
     * Add the value keyed by key
     * @param key
     * @param bi
     */
    public void addValue(K key, V bi) {
        index.safePut(key, bi);
    }
    
    /**
     * Remove the given key-value pair 
     * @param key
     */
    public void deleteValue(K key) {
    	index.safeRemove(key);
    }
    
    /**
     * Returns true if key is registered
     * @param key
     */
    public boolean hasValue(K key) {
    	index.readerLock();
        try {
        	return index.containsKey(key);
        } finally {
        	index.readerUnlock();
        }
    }

	/**
     * Return the value registered for the given key
     * @param ckey
     */
    public V getValue(K ckey) {
		return index.safeGet(ckey);
	}

    /**
     * Returns a copy of all registered key-value pairs.
     */
    public HashMap<K,V> getAllValues() {
        HashMap<K,V> rmap = new HashMap<K,V>();
        // Acquire a reader lock
        index.readerLock();
        try {  
            Set<K> keySet = index.keySet();
            for (K key : keySet){
                rmap.put(key, index.safeGet(key));
            }
        } finally {
            index.readerUnlock();
        }
        return rmap;
    }

	/**
	 * Entries with null values are left out, and entries are separated by ",,, ".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		index.readerLock();
		try {
			Set<K> keySet = index.keySet();
			for (K key : keySet) {
				V obj = index.safeGet(key);
				if (obj != null) {
					String str = obj.toString();
					sb.append(key + "=" + str + ",,, ");
				}
			}
		} finally {
			index.readerUnlock();
		}
		return sb.toString();
	}
	
	/**
	 * Removes every key not in inclusionList; an empty set clears the cache.
	 */
	public void deleteOldValues(Set<K> inclusionList) {
		// Keys are gathered under the read lock and removed under the write lock. A key added
		// between the two steps is not in the list, so it survives this pass.
		List<K> list = new ArrayList<K>();
        index.readerLock();
        try {
        	Set<K> currKeys = index.keySet();
        	for (K id : currKeys) {
        		if (!inclusionList.contains(id)) {
        			list.add(id);
        		}
        	}
        } finally {
            index.readerUnlock();
        }

        index.writerLock();
        try {
            if (list.size() > 0) {
            	for (K id : list) {
            		index.remove(id);
            	}
            }
        } finally {
            index.writerUnlock();
        }
	}
	
	public int getSize() {
		return index.size();
	}
}
