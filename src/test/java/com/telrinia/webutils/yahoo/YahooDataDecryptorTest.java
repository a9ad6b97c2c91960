/*
 * Round-trips a query string through YahooDataDecryptor. It also checks that a changed or
 * malformed encrypted value decrypts to an empty string instead of failing.
 */
package com.telrinia.webutils.yahoo;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class YahooDataDecryptorTest {

	@Test
	public void decryptsWhatItEncrypts() throws Exception {
		String yud = YahooDataDecryptor.encrypt("yyob=1949&yzip=95054");
		assertEquals("yyob=1949&yzip=95054", YahooDataDecryptor.decrypt(yud));
		Map<String, String> params = YahooDataDecryptor.parseEncryptedYahooParams(yud);
		assertEquals("1949", params.get("yyob"));
		assertEquals("95054", params.get("yzip"));
	}

	@Test
	public void aTamperedValueDecryptsToEmpty() throws Exception {
		String yud = YahooDataDecryptor.encrypt("yyob=1949&yzip=95054");
		// Points six characters past the start of "ed=", which is three characters into the
		// encrypted value, and then swaps that character for a different letter.
		int at = yud.indexOf("ed=") + 6;
		String tampered = yud.substring(0, at) + (yud.charAt(at) == 'A' ? 'B' : 'A') + yud.substring(at + 1);
		assertEquals("", YahooDataDecryptor.decrypt(tampered));
		// A value too short to be real ciphertext also gives an empty string.
		assertEquals("", YahooDataDecryptor.decrypt("smpv=2&ed=x"));
	}
}
