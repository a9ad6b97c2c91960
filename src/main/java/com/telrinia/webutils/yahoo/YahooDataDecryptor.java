/*
 * Encrypts and decrypts query-string payloads of the form
 * smpv=1&el=ALGO-MODE-DIGEST&ekv=1&ed=DATA, where DATA is Base64 text with URL-friendly character
 * swaps. decrypt parses the outer query string, checks the version and the algorithm triple, then
 * hands off to decryptData, which decodes, deciphers and checks a five-byte digest tail.
 * parseEncryptedYahooParams then splits the recovered text into a map, while encrypt runs the
 * reverse path through encryptData. Both directions share one cached key and the static ivBytes
 * array, which the first key derivation fills in.
 */
package com.telrinia.webutils.yahoo;

import com.telrinia.utils.strings.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Assert;
import org.junit.Test;

public class YahooDataDecryptor {
	private static final String YAHOO_DATA_VERSION_PARAM="smpv";
	private static final String YAHOO_DATA_PARAM_NAME="ed";
	private static final String YAHOO_ENCRYPTION_ALGO_PARAM_NAME="el";
	private static final String YAHOO_ENCRYPTION_KEY_VERSION_PARAM_NAME="ekv";
	private static final String YAHOO_ENCRYPTION_KEY= "YAHOO_ENCRYPTION_KEY_PLACEHOLDER";
	private static final String YAHOO_TEST_ENCRYPTION_KEY= "YAHOO_TEST_ENCRYPTION_KEY_PLACEHOLDER";
	
	/**
	 * Used ONLY in testcases
	 */
	private static boolean useTestKey = false;
	/**
	 * Set once under the class lock in getEncryptionKey; volatile so the unlocked null check in
	 * that method sees a fully built key.
	 */
	private static volatile SecretKey reusableKey = null;
	/**
	 * Starts as eight zero bytes and is overwritten by bytes 24 to 31 of the first key derivation;
	 * every cipher call builds its IV from this shared array.
	 */
	private static final byte[] ivBytes = new byte[8];

	/**
	 * Two steps: decrypt recovers the inner name=value text, and parseQueryString turns it into a
	 * map, which is empty when decryption yields "".
	 */
	public static Map<String, String> parseEncryptedYahooParams(String encryptedString) throws IllegalBlockSizeException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException{
		String queryString = decrypt(encryptedString);
		return parseQueryString(queryString);
	}

	public static String decrypt(String encryptedString) throws IllegalBlockSizeException, IOException, InvalidKeyException,  InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException{
		// Every rejected input (bad version, missing parts, failed digest check) comes back as
		// this empty string rather than an exception.
		String retVal = "";
		Map<String, String> yudParams = parseQueryString(encryptedString);
		// With no smpv parameter the version stays 0, so the code below skips decryption and
		// returns "".
		int version = 0;
		if (yudParams.containsKey(YAHOO_DATA_VERSION_PARAM)){
			try {
				version = Integer.parseInt(yudParams.get(YAHOO_DATA_VERSION_PARAM));
			} catch (NumberFormatException nfe){
				return retVal;
			}
		}

		String data = yudParams.get(YAHOO_DATA_PARAM_NAME);
		if (version == 1){
			String algoStr = yudParams.get(YAHOO_ENCRYPTION_ALGO_PARAM_NAME);
			String[] algoParams = algoStr == null ? new String[0] : algoStr.split("-");
			// Input without an algorithm of three parts or without data is rejected as empty
			if (algoParams.length < 3 || data == null) {
				return retVal;
			}
			// Maps the "3DES" label to the JCE name, so "3DES-CFB-SHA1" becomes the cipher
			// "DESede/CFB/NoPadding" with digest "SHA1".
			if (algoParams[0].toUpperCase().trim().equals("3DES")){
				algoParams[0] = "DESede";
			} 
			// The choice only matters on the first call, because getEncryptionKey caches whatever
			// key it derives first.
			String key = useTestKey ? YAHOO_TEST_ENCRYPTION_KEY : YAHOO_ENCRYPTION_KEY;
			retVal = decryptData(algoParams[0], algoParams[1], algoParams[2], key, data);
		} 
		return retVal;
	}

	public static String encrypt(String dataToEncrypt) throws IllegalBlockSizeException, IOException, InvalidKeyException,  InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException{
		String algo="DESede";
		String algoStr = "3DES";
		String mode="CFB";
		String message="SHA1";
		String key = useTestKey ? YAHOO_TEST_ENCRYPTION_KEY : YAHOO_ENCRYPTION_KEY;
		String encryptedStr = encryptData(algo, mode, message, key, dataToEncrypt);

		// Produces the same four-parameter layout that decrypt expects, so decrypt(encrypt(x))
		// returns x.
		return YAHOO_DATA_VERSION_PARAM +"="+1+"&"+  
				YAHOO_ENCRYPTION_ALGO_PARAM_NAME +"="+algoStr+"-"+mode+"-"+message+"&"+
				YAHOO_ENCRYPTION_KEY_VERSION_PARAM_NAME+"="+1+"&"+
				YAHOO_DATA_PARAM_NAME+"="+encryptedStr;
	}
	
	private static String encryptData(String algo, String mode, String message, String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{
		byte[] dataBytes = data.getBytes("UTF-8");
		// Appends the first five bytes of the digest of the plain text; a 36-byte input becomes 41
		// bytes before enciphering, and decryptData strips and checks this tail.
		byte[] outDigest = MessageDigest.getInstance(message).digest(dataBytes);
		int origLength = dataBytes.length;
		dataBytes = Arrays.copyOf(dataBytes, dataBytes.length+5);
		for(int i = 0; i < 5; i++){
			dataBytes[origLength+i] = outDigest[i];
		}
		// The key must be derived before the IvParameterSpec is built, since the first derivation
		// writes the IV bytes into ivBytes.
		SecretKey sk = getEncryptionKey(key, ivBytes);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher c = Cipher.getInstance(algo+"/"+mode+"/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, sk, iv);
		byte[] encryptedBytes = c.doFinal(dataBytes);
		ByteArrayInputStream bis = new ByteArrayInputStream(encryptedBytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Base64.encode(bis, bos);
		String retValStr = new String(bos.toByteArray());
		// Swaps the Base64 characters +, / and = for ., _ and - so the value can sit in a query
		// string; decryptData undoes exactly these three swaps.
		retValStr = retValStr.replaceAll("\\+", ".");
		retValStr = retValStr.replaceAll("/", "_");
		retValStr = retValStr.replaceAll("=", "-");
		return retValStr;
	}

	/**
	 * Derives the key once and caches it; the first call also fills ivbytes.
	 */
	private static SecretKey getEncryptionKey(String key, byte[] ivbytes) throws NoSuchAlgorithmException, IOException {
		if (reusableKey == null){
			synchronized(YahooDataDecryptor.class){
				if (reusableKey == null){
					// The salt is null and the key argument is read only on this first derivation;
					// later calls return the cached key whatever key they pass.
					byte[] currKey = YahooClass2KeyGenerator.getKey(MessageDigest.getInstance("md5"), key.getBytes("UTF-8"), null, ivbytes);
					reusableKey = new SecretKeySpec(currKey, "TripleDES");
				}
			}
		}
		return reusableKey;
	}

	private static String decryptData(String algo, String mode, String message, String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException{
		// Reverses encryptData's swaps in the opposite direction; the two sets must stay paired or
		// decoding fails.
		data = data.replaceAll("\\.", "+");
		data = data.replaceAll("_","/");
		data = data.replaceAll("-", "=");
		// Casts each char straight to a byte, which keeps the value only for characters below 256;
		// Base64 text uses just ASCII.
		byte[] encodedBytes = new byte[data.length()];
		for(int i = 0; i < data.length(); i++){
			encodedBytes[i] = (byte) data.charAt(i);
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(encodedBytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Base64.decode(bis, bos);
		SecretKey sk = getEncryptionKey(key, ivBytes);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher c = Cipher.getInstance(algo+"/"+mode+"/NoPadding");
		c.init(Cipher.DECRYPT_MODE, sk, iv);
		byte[] retVal = c.doFinal(bos.toByteArray());
		// Output shorter than the five-byte digest tail cannot carry a valid check, so it is
		// rejected as empty.
		if (retVal.length < 5) {
			return "";
		}
		//check for message hash
		byte[] digest = new byte[5];
		for(int i = 0; i < 5; i++){
			digest[i] = retVal[retVal.length-5+i];
		}
		// Drops the tail, then recomputes the digest over the rest; a mismatch in any of the five
		// leading bytes returns "".
		retVal = Arrays.copyOf(retVal, retVal.length-5);
		byte[] outDigest = MessageDigest.getInstance(message).digest(retVal);
		for(int i = 0; i < digest.length; i++){
			if (outDigest[i] != digest[i]){
				return "";
			}
		}

		return new String(retVal, "UTF-8");
	}

	private static Map<String,String> parseQueryString(String qs){
		HashMap<String,String> retVal = new HashMap<String,String>();
		// Null, empty or input without any "=" yields an empty map, which decrypt treats as
		// version 0.
		if ((qs != null) && (qs.length() > 0) && (qs.indexOf("=") != -1)){
			String[] queryNameValuePairs = qs.split("&");
			for(String q : queryNameValuePairs){
				// Limit 2 keeps any later "=" inside the value; pieces with no "=" are dropped,
				// and a repeated name keeps its last value.
				String[] qp = q.split("=", 2);
				if (qp.length>1){
					retVal.put(qp[0], qp[1]);
				}
			}
		}
		return retVal;
	}
	/**
	 * YahooClass2KeyGenerator
	 * 
	 * Derives the key (and fills the IV) from the passphrase by repeated hashing.
	 */
	private static class YahooClass2KeyGenerator {

		public YahooClass2KeyGenerator(){}

		public static byte[] getKey(MessageDigest md, byte[] passphrase, byte[] salt, byte[] iv) throws IOException, NoSuchAlgorithmException{
		    byte[] currArray = null;
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    // Chains digests until 24 key bytes plus the IV length are collected; with MD5 (16
		    // bytes) and an 8-byte IV that is two rounds, 32 bytes in all.
		    while(bos.size() < 24+iv.length){

		    	// Each round hashes the previous digest followed by the passphrase and the salt,
		    	// whichever of them are present.
		    	int tmpSize = (currArray == null? 0: currArray.length)+(passphrase == null? 0 : passphrase.length)+(salt == null ? 0 : salt.length);
		    	byte[] tmpByteArray = new byte[tmpSize]; 
		    	int index = 0;
		    	if (currArray != null){
		    		for(int i = 0; i < currArray.length; i++, index++){
		    			tmpByteArray[index] = currArray[i];
		    		}
		    	}

		    	if (passphrase != null){
		    		for(int i = 0; i < passphrase.length; i++, index++){
		    			tmpByteArray[index] = passphrase[i];
		    		}
		    	}

		    	if (salt != null){
		    		for(int i = 0; i < salt.length; i++, index++){
		    			tmpByteArray[index] = salt[i];
		    		}
		    	}

		    	md.reset();

		    	currArray = md.digest(tmpByteArray);
		    	bos.write(currArray);
		    	bos.flush();
		    }
		    byte[] keyAndIv = bos.toByteArray();
		    byte[] retVal = new byte[24];
		    for (int i = 0; i < 24; i++){
		    	retVal[i] = keyAndIv[i];
		    }
		    // Bytes after the first 24 go into the caller's iv array, which is how ivBytes gets
		    // filled.
		    for(int j = 0, i = 24; i < keyAndIv.length; i++,j++){
		    	iv[j] = keyAndIv[i];
		    }
		    return retVal;
		}
	}
	
	private static class StringUtils {
	    private static final byte[] HEX_CHAR_TABLE = {
	        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	        (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	        (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	                                       };

	    /**
	     * Writes two lowercase hex digits per byte, high nibble first, so the byte 0xA5 becomes
	     * "a5".
	     */
	    private static String getHexString(byte[] raw) throws UnsupportedEncodingException {
	        byte[] hex = new byte[2 * raw.length];
	        int index = 0;
	        for (byte b : raw) {
	            int v = b & 0xFF;
	            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	        }
	        return new String(hex, "ASCII");
	    }
	}

	@Test
	public void testParsing() throws IllegalBlockSizeException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException{
		// Must be set before the first key derivation in the test run, since the key is cached
		// from then on.
		useTestKey = true;
		String yudValue = "smpv=1&el=3DES-CFB-SHA1&ekv=1&ed=L9UhOt8OZFSVfF1ru3DMxsvELVnVOzvyBeOL03pPU733oHotm4Od4ZI-";
		Map<String, String> retVal = parseEncryptedYahooParams(yudValue);
		Assert.assertEquals("yyob doesn't match", "1949", retVal.get("yyob"));
		Assert.assertEquals("ygdr doesn't match", "M", retVal.get("ygdr"));
		Assert.assertEquals("yzip doesn't match", "95054", retVal.get("yzip"));
		Assert.assertEquals("bt doesn't match", "other", retVal.get("bt"));
	}
	
	@Test
	public void testDecryption() throws IllegalBlockSizeException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException{
		useTestKey = true;
		String data = "smpv=1&el=3DES-CFB-SHA1&ekv=1&ed=L9UhOt8OZFSVfF1ru3DMxsvELVnVOzvyBeOL03pPU733oHotm4Od4ZI-";
		String expectedValue = "yyob=1949&ygdr=M&yzip=95054&bt=other";
		String actualValue = decrypt(data);
		Assert.assertEquals(expectedValue, actualValue);
	}
	
	@Test
	public void testEncryption() throws IllegalBlockSizeException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException{
		useTestKey = true;
		String data = "yyob=1949&ygdr=M&yzip=95054&bt=other";
		String expectedValue = "smpv=1&el=3DES-CFB-SHA1&ekv=1&ed=L9UhOt8OZFSVfF1ru3DMxsvELVnVOzvyBeOL03pPU733oHotm4Od4ZI-";
		String actualValue = encrypt(data);
		Assert.assertEquals(expectedValue, actualValue);
	}

}
