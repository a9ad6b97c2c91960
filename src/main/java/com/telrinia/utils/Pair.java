/*
 * Two mutable values with no equals or hashCode of its own, so pairs compare by identity and may
 * hold nulls.
 */
package com.telrinia.utils;

/**
 * Mutable holder of two values.
 */
public class Pair<F, S> {
	private F first;
	private S second;

	public F getFirst() {
		return first;
	}

	public void setFirst(F first) {
		this.first = first;
	}

	public S getSecond() {
		return second;
	}

	public void setSecond(S second) {
		this.second = second;
	}
}
