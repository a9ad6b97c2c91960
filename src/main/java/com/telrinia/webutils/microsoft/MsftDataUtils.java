/*
 * Turns strings into text tokens, and back, using AES in CBC mode with PKCS7 padding under keys
 * held by MsftKeyManager. A token is a zero-padded four-character key id, a zero-padded
 * three-digit length of the Base64 IV, the Base64 IV, then the Base64 ciphertext; decrypt reads
 * that layout left to right. Keys must be loaded into MsftKeyManager first. Its getKey returns a
 * key only for the current key id, so both methods yield null for any other id. Failures are
 * wrapped in MicrosoftDataProcessingException.
 */
package com.telrinia.webutils.microsoft;

import com.telrinia.utils.strings.AES;
import com.telrinia.utils.strings.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MsftDataUtils {
	public static final String MSFT_BLOB_PARAM = "MSFT_BLOB";
	private static final String ALGO_MODE = "CBC";
	private static final String ALGO_PADDING = "PKCS7Padding";
	/**
	 * Width of the key-id prefix: encrypt pads shorter ids with zeros and decrypt reads exactly
	 * this many characters, so ids longer than four characters do not parse back.
	 */
	private static int KEY_ID_CHARS = 4;
	/**
	 * Width of the IV-length field; a 24-character IV string would be written as "024".
	 */
	private static int KEY_IV_LENGTH_CHARS = 3;

	public static String encrypt(String in) throws MicrosoftDataProcessingException {
		// The manager's current key id is null until keys are set, and a null id gives a null
		// result.
		return MsftDataUtils.encrypt(in, MsftKeyManager.getCurrentKeyId());
	}

	/**
	 * Encrypts the given string with the key of the given key id.
	 * @throws MicrosoftDataProcessingException if an error happened while encrypting
	 */
	public static String encrypt(String in, String keyId) throws MicrosoftDataProcessingException {
		String out = null;
		try {
			// Null or empty input or key id returns null without an exception.
			if (in != null && in.length() > 0 && keyId != null && keyId.length() > 0) {
                SecureRandom r = new SecureRandom();
                byte[] key = MsftKeyManager.getKey(keyId);
                // Also null when the id is unknown, not yet valid, or not the current one.
                if(key==null) return null;

                int ivLen = 16;
                byte iv[] = new byte[ivLen];
                // A fresh random 16-byte IV per call, the AES block size, so the same text
                // encrypts to different tokens.
                r.nextBytes(iv);
                byte[] encryptedData = AES.encrypt(ALGO_MODE, ALGO_PADDING, key, in.getBytes("utf-8"), iv);

                // Create string encodings of iv and encrypted data
                ByteArrayInputStream ivBis = new ByteArrayInputStream(iv);
                ByteArrayOutputStream ivBos = new ByteArrayOutputStream();
                // decrypt passes the same two flags to Base64.decode, so the two sides must stay
                // matched.
                Base64.encode(ivBis, ivBos, true, false);

                ByteArrayInputStream bis = new ByteArrayInputStream(encryptedData);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Base64.encode(bis, bos, true, false);

                String ivStr = ivBos.toString("utf-8");
                String data = bos.toString("utf-8");

                String keyIdStr = keyId;
                while(keyIdStr.length()<KEY_ID_CHARS) keyIdStr = "0" + keyIdStr;
                // Stored so decrypt knows where the IV ends and the ciphertext begins.
                String ivLenStr = "" + ivStr.length();
                while(ivLenStr.length()<KEY_IV_LENGTH_CHARS) ivLenStr = "0" + ivLenStr;
                // E.g. key id "7" and a 24-character IV string give "0007" + "024" + IV +
                // ciphertext.
                out = keyIdStr + ivLenStr + ivStr + data;
			}
        } catch (UnsupportedEncodingException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
        } catch (NoSuchPaddingException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
        } catch (NoSuchAlgorithmException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
        } catch (IllegalBlockSizeException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
        } catch (BadPaddingException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
        } catch (InvalidKeyException e) {
            throw new MicrosoftDataProcessingException("Encryption Error: Cipher Error",e);
		}  catch (IOException e) {
			throw new MicrosoftDataProcessingException("Encryption Error: IO Exception",e);
		}  catch (Throwable t) {
			// Any other failure from the try block, runtime exceptions included, is wrapped too,
			// so callers see only the checked exception.
			throw new MicrosoftDataProcessingException("Unknown Encryption Error",t);
		} 
		return out;
	}


	public static String decrypt(String in) throws MicrosoftDataProcessingException {
		String out = null;
		try {
			// Input must be longer than the seven header characters; anything shorter returns
			// null.
			if (in != null && in.length() > KEY_ID_CHARS+KEY_IV_LENGTH_CHARS) {
                // First 4 chars are the key id
                int currIndex = 0;
                String keyId = in.substring(currIndex, currIndex+ KEY_ID_CHARS);
                // Trim out the leading zeros
                try{ keyId = Integer.toString(Integer.parseInt(keyId)); }catch(NumberFormatException e){}
                currIndex += KEY_ID_CHARS;

                // Next 3 chars are the iv len
                String ivLenStr = in.substring(currIndex,currIndex+ KEY_IV_LENGTH_CHARS);
                currIndex += KEY_IV_LENGTH_CHARS;
                // A non-numeric length throws NumberFormatException, which is reported as invalid
                // data.
                int ivLen = Integer.parseInt(ivLenStr);

                // Next n chars are the iv
                String ivStr = in.substring(currIndex, currIndex+ ivLen);
                currIndex += ivLen;

                // Rest is the encrypted data
                String data = in.substring(currIndex);

                byte key[] = MsftKeyManager.getKey(keyId);
                // If this id has no current key, the result stays null rather than throwing.
                if(key!=null){
                    // Create byte arrays from encodings
                    ByteArrayInputStream ivBis = new ByteArrayInputStream(ivStr.getBytes("utf-8"));
                    ByteArrayOutputStream ivBos = new ByteArrayOutputStream();
                    Base64.decode(ivBis, ivBos, true, false);

                    ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes("utf-8"));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Base64.decode(bis, bos, true, false);

                    // A wrong key or altered data typically surfaces here as BadPaddingException.
                    byte[] decryptedData = AES.decrypt(ALGO_MODE, ALGO_PADDING, key, bos.toByteArray(), ivBos.toByteArray());
                    out = new String(decryptedData, "utf-8");
                }
			}
        } catch (NumberFormatException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Invalid Data",e);
        } catch (IOException e) {
            // Also includes UnsupportedEncodingException
            throw new MicrosoftDataProcessingException("Decryption Error: IO Exception",e);
        } catch (IllegalBlockSizeException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Cipher Error",e);
        } catch (BadPaddingException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Cipher Error",e);
        } catch (NoSuchAlgorithmException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Cipher Error",e);
        } catch (NoSuchPaddingException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Cipher Error",e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Cipher Error",e);
        } catch (InvalidKeyException e) {
            throw new MicrosoftDataProcessingException("Decryption Error: Cipher Error",e);
		}  catch (Throwable t) {
			throw new MicrosoftDataProcessingException("Unknown Decryption Error",t);
		} 
		return out;
	}


}
