/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.management;

public enum Environment {
	DEV,
	PROD
}
