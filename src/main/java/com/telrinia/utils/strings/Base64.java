package com.telrinia.utils.strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64 over streams and strings. Output is on one line unless line breaks are asked for.
 */
public class Base64 {

	/**
	 * Standard alphabet, one line.
	 */
	public static void encode(InputStream in, OutputStream out) throws IOException {
		encode(in, out, false, false);
	}

	public static void decode(InputStream in, OutputStream out) throws IOException {
		decode(in, out, false, false);
	}

	/**
	 * urlSafe uses '-' and '_' for '+' and '/'; breakLines instead gives the standard alphabet in
	 * MIME lines of 76 chars. Padding is kept either way.
	 */
	public static void encode(InputStream in, OutputStream out, boolean urlSafe, boolean breakLines) throws IOException {
		java.util.Base64.Encoder encoder = breakLines ? java.util.Base64.getMimeEncoder()
				: urlSafe ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		byte[] encoded = encoder.encode(in.readAllBytes());
		out.write(encoded);
		out.flush();
	}

	/**
	 * Input that is not Base64 of the given alphabet throws IOException.
	 */
	public static void decode(InputStream in, OutputStream out, boolean urlSafe, boolean breakLines) throws IOException {
		byte[] data = in.readAllBytes();
		java.util.Base64.Decoder decoder = breakLines ? java.util.Base64.getMimeDecoder()
				: urlSafe ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder();
		try {
			out.write(decoder.decode(data));
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data", e);
		}
		out.flush();
	}

	/**
	 * UTF-8 text to standard Base64.
	 */
	public static String encodeString(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Standard Base64 to UTF-8 text; input that is not Base64 throws IllegalArgumentException.
	 */
	public static String decodeString(String s) {
		return new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
