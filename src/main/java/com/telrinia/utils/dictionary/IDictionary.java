package com.telrinia.utils.dictionary;

/**
 * Two-way mapping between values and int ids.
 */
public interface IDictionary<T> {

	/**
	 * The value's id; a new value is added and given the next id.
	 */
	int getId(T value);

	/**
	 * The value's id without adding it; -1, which no value has, for an unknown value.
	 */
	int lookupId(T value);

	/**
	 * The value of the id, or null for an unknown id.
	 */
	T getValue(int id);
}
