/*
 * Checked exception the loader throws when the ad XML can't be read, its parser class can't be
 * created, or parsing fails.
 */
package com.telrinia.webutils.repo.loader;

public class AdvDBLoaderException extends Exception {
	public AdvDBLoaderException() {
		super();
	}

	public AdvDBLoaderException(String string) {
		super(string);
	}

	public AdvDBLoaderException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public AdvDBLoaderException(Throwable throwable) {
		super(throwable);
	}
}
