/*
 * Keeps a value-to-id map and an id-indexed list in step. Each method synchronizes on the
 * instance, so concurrent getId calls never hand out one id twice.
 */
package com.telrinia.utils.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ids are handed out from 0 in the order values are first added.
 */
public class Dictionary<T> implements IDictionary<T> {
	private final Map<T, Integer> ids = new HashMap<T, Integer>();
	private final List<T> values = new ArrayList<T>();

	public synchronized int getId(T value) {
		Integer id = ids.get(value);
		if (id == null) {
			// The id is the list size before the add, so it is also this value's list index; the
			// third distinct value gets 2.
			id = values.size();
			values.add(value);
			ids.put(value, id);
		}
		return id;
	}

	public synchronized int lookupId(T value) {
		Integer id = ids.get(value);
		return id == null ? -1 : id;
	}

	public synchronized T getValue(int id) {
		return id >= 0 && id < values.size() ? values.get(id) : null;
	}
}
