/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.dynamodb;

/**
 * Connection settings; the in-memory stand-in keeps them but needs none.
 */
public class DynamoClientConfig {
	public String accessKey;
	public String secretAccessKey;
	public String endpoint;
	public String username;
	public int changeStatusTimeout;
	public int maxConnections = 50;
}
