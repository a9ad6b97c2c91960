package com.telrinia.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing helpers for finally blocks.
 */
public class FDUtils {

	/**
	 * Closes the stream; null is ignored and a failure to close is swallowed.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing more can be done with a stream that will not close
			}
		}
	}
}
