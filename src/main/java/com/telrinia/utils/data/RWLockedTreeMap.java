package com.telrinia.utils.data;

import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * TreeMap guarded by a read/write lock. The safe methods take the lock themselves; callers that
 * use the plain TreeMap methods take it through readerLock or writerLock.
 */
public class RWLockedTreeMap<K, V> extends TreeMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public V safePut(K key, V value) {
		writerLock();
		try {
			return put(key, value);
		} finally {
			writerUnlock();
		}
	}

	public V safeGet(K key) {
		readerLock();
		try {
			return get(key);
		} finally {
			readerUnlock();
		}
	}

	public V safeRemove(K key) {
		writerLock();
		try {
			return remove(key);
		} finally {
			writerUnlock();
		}
	}

	public void readerLock() {
		lock.readLock().lock();
	}

	public void readerUnlock() {
		lock.readLock().unlock();
	}

	public void writerLock() {
		lock.writeLock().lock();
	}

	public void writerUnlock() {
		lock.writeLock().unlock();
	}
}
