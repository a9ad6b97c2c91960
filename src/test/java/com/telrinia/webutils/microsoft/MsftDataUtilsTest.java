/*
 * Tests key selection and the encrypt/decrypt round trip. MsftKeyManager holds keys by id, each
 * with an activation time, and the current key is the newest whose time has passed. Decryption
 * gives null when the data's key is no longer current. setKeys replaces the whole static key map,
 * so each test sets the keys it needs.
 */
package com.telrinia.webutils.microsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class MsftDataUtilsTest {
	private static final MsftKeyManager.Key OLD = new MsftKeyManager.Key("2020/01/01 01:00:00 AM", "000102030405060708090a0b0c0d0e0f");
	private static final MsftKeyManager.Key NEW = new MsftKeyManager.Key("2021/06/01 01:00:00 PM", "f0e0d0c0b0a090807060504030201000");
	private static final MsftKeyManager.Key FUTURE = new MsftKeyManager.Key("2999/01/01 01:00:00 AM", "11111111111111111111111111111111");

	/**
	 * Ids are "1", "2", ... in argument order.
	 */
	private static void setKeys(MsftKeyManager.Key... keys) {
		Map<String, MsftKeyManager.Key> map = new HashMap<String, MsftKeyManager.Key>();
		for (int i = 0; i < keys.length; i++) {
			map.put(Integer.toString(i + 1), keys[i]);
		}
		MsftKeyManager.setKeys(map);
	}

	@Test
	public void encryptsWithTheNewestValidKey() throws Exception {
		setKeys(OLD, NEW, FUTURE);
		// FUTURE is not yet valid, so NEW, with id "2", is current.
		assertEquals("2", MsftKeyManager.getCurrentKeyId());
		String encrypted = MsftDataUtils.encrypt("uid=42&age=30");
		assertTrue(encrypted.startsWith("0002024"));
		assertEquals("uid=42&age=30", MsftDataUtils.decrypt(encrypted));
		// Encrypting with key "1", which is not the current key, returns null.
		assertNull(MsftDataUtils.encrypt("x", "1"));
	}

	@Test
	public void dataUnderAKeyThatIsNoLongerCurrentDecryptsToNull() throws Exception {
		setKeys(OLD);
		String encrypted = MsftDataUtils.encrypt("uid=42");
		setKeys(OLD, NEW);
		// Data encrypted under OLD alone cannot be read once NEW is current, and a bare
		// four-character input also gives null.
		assertNull(MsftDataUtils.decrypt(encrypted));
		assertNull(MsftDataUtils.decrypt("0002"));
	}

	@Test
	public void keyTimestampsAreReadWhateverTheDefaultLocale() {
		Locale locale = Locale.getDefault();
		// Under a Japanese default locale the "AM" timestamp must still parse, and its year-2999
		// date makes the key invalid; the finally block restores the locale for other tests.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertFalse(new MsftKeyManager.Key("2999/01/01 01:00:00 AM", "11").isValid());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
