package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Set kept in the comparator's order; elements the comparator calls equal are held once.
 */
public class SortedArraySet<T> extends TreeSet<T> {
	private static final long serialVersionUID = 1L;

	public SortedArraySet(Comparator<T> comparator) {
		super(comparator);
	}
}
