/*
 * Stand-in for the UDB client library, which cannot be had here: an in-memory user database
 * with only the members webutils calls.
 */
package com.oggifinogi.udb.management;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.dynamodb.DynamoClientConfig;
import com.oggifinogi.udb.management.model.CookiesData;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes managers over one store per environment, shared by every manager, as one database would
 * be.
 */
public class UDBManagerFactory {
	private static final UDBManagerFactory instance = new UDBManagerFactory();
	private final Map<Environment, Map<String, CookiesData>> stores = new EnumMap<>(Environment.class);

	public static UDBManagerFactory getInstance() {
		return instance;
	}

	public synchronized UDBManager createUDBManager(DynamoClientConfig config, Environment environment) throws UDBException {
		if (config == null || environment == null) {
			throw new UDBException(new IllegalArgumentException("config and environment are required"));
		}
		return new UDBManager(stores.computeIfAbsent(environment, e -> new ConcurrentHashMap<>()));
	}
}
