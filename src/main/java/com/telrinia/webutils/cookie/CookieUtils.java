package com.telrinia.webutils.cookie;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie value encoding, big-endian reads of cookie bytes, and cookie access on servlet requests
 * and responses.
 */
public class CookieUtils {

	/**
	 * URL-safe Base64 without padding, so the value holds no character a cookie forbids.
	 */
	public static String encodeString(byte[] data) throws IOException {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	public static byte[] decodeString(String value) throws IOException {
		try {
			return Base64.getUrlDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid cookie value", e);
		}
	}

	/**
	 * Big-endian int at index; an array too short throws ArrayIndexOutOfBoundsException.
	 */
	public static int readInt(byte[] data, int index) {
		return (int) read(data, index, 4);
	}

	public static long readLong(byte[] data, int index) {
		return read(data, index, 8);
	}

	private static long read(byte[] data, int index, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[index + i] & 0xff);
		}
		return value;
	}

	/**
	 * Adds a cookie on path "/"; a null domain leaves the cookie to the request's host.
	 */
	public static void setCookie(HttpServletResponse response, String name, String value, String domain, int maxAgeSeconds, boolean httpOnly) {
		Cookie cookie = new Cookie(name, value);
		if (domain != null) {
			cookie.setDomain(domain);
		}
		cookie.setPath("/");
		cookie.setMaxAge(maxAgeSeconds);
		cookie.setHttpOnly(httpOnly);
		response.addCookie(cookie);
	}

	/**
	 * The parent domain of the request's host, for example ".example.com" for "ads.example.com".
	 * Null for a host without a parent domain or for an IP address.
	 */
	public static String getDomainName(HttpServletRequest request) {
		String host = request.getServerName();
		if (host == null || host.matches("[0-9.]+|.*:.*")) {
			return null;
		}
		String[] labels = host.split("\\.");
		if (labels.length < 2) {
			return null;
		}
		return "." + labels[labels.length - 2] + "." + labels[labels.length - 1];
	}

	/**
	 * The request's cookie of that name, or null.
	 */
	public static Cookie getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
		}
		return null;
	}
}
