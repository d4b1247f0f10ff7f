/*
 * Wraps a LinkedHashMap kept in access order, which evicts its eldest entry after any put that
 * takes it past capacity. Every method locks the cache because get also reorders the map.
 */
package com.dallario.tpan.mediapicker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries and drops the least recently used one first.
 */
public class LruCache<K, V> {
	private final LinkedHashMap<K, V> mLruMap;
	
	public LruCache(final int capacity) {
		// With capacity 2: put a, put b, get a, put c evicts b.
		mLruMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}
	
	public synchronized V put(K key, V value) {
		return mLruMap.put(key, value);
	}
	
	public synchronized V get(K key) {
		return mLruMap.get(key);
	}
	
	public synchronized void clear() {
		mLruMap.clear();
	}
}
