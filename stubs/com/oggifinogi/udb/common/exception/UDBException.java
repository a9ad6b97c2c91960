/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.common.exception;

public class UDBException extends Exception {
	private static final long serialVersionUID = 1L;

	public UDBException(Throwable cause) {
		super(cause);
	}
}
