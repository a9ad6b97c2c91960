/*
 * Keeps named long counters in one shared instance, each created at zero on first use. increment
 * and decrement change a counter only while the enabled flag is set, but get, reset and
 * getAllCounters work regardless of it. Every access goes through getCounter, which registers
 * missing names so that all callers share the same AtomicLong.
 */
package com.telrinia.webutils.monitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CounterStats {
    private static CounterStats stats = new CounterStats () ;
    public static CounterStats getInstance() {
        return stats ;
    }

    private Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong> () ;
    private boolean enabled = true ;
    private CounterStats() {

    }
    public void increment(String name) {
        if (enabled){
            getCounter(name).incrementAndGet() ;
        }
    }
    public void decrement(String name) {
        if (enabled){
            getCounter(name).decrementAndGet() ;
        }
    }
    /**
     * Reading a name that was never used creates and registers a zero counter, so that name then
     * also appears in getAllCounters.
     */
    public long get(String name) {
        return getCounter(name).get() ;
    }
    /**
     * The first containsKey skips locking once a counter exists. The second check, under the lock,
     * stops two threads that both missed from each putting their own AtomicLong; otherwise
     * increments made on the replaced one would be lost.
     */
    private AtomicLong getCounter(String name) {
        if (counters.containsKey(name))
            return counters.get(name) ;
        synchronized (this) {
            if (counters.containsKey(name))
                return counters.get(name) ;
            AtomicLong value = new AtomicLong(0) ;
            counters.put(name, value) ;
            return value ;
        }
    }

    /**
     * Counters are zeroed one at a time, not as a group, and stay registered rather than being
     * removed.
     */
    public void reset () {
        HashSet<String> keys = new HashSet<String> (counters.keySet()) ;
        Iterator<String> keyIt = keys.iterator() ;
        while (keyIt.hasNext()) {
            String key = keyIt.next() ;
            getCounter(key).set(0) ;
        }
    }

    /**
     * Each value is read separately, so counters that change during the copy may be captured at
     * different moments.
     */
    public HashMap<String, Long> getAllCounters() {
        HashMap<String, Long> retVal = new HashMap<String, Long> (counters.size()) ;
        HashSet<String> keys = new HashSet<String> (counters.keySet()) ;
        Iterator<String> keyIt = keys.iterator() ;
        while (keyIt.hasNext()) {
            String key = keyIt.next() ;
            retVal.put(key, get(key)) ;
        }
        return retVal ;
    }

    public void disable () {
        enabled = false ;
    }

    public void enable () {
        enabled = true ;
    }
}
