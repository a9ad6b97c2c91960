/*
 * Checked exception that fetchFile wraps failures in; every constructor passes message and cause
 * to Exception.
 */
package com.telrinia.webutils.fileUtils;

public class FileDownloaderException extends Exception {
	public FileDownloaderException() {
		super();
	}

	public FileDownloaderException(String s) {
		super(s);
	}

	public FileDownloaderException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public FileDownloaderException(Throwable throwable) {
		super(throwable);
	}
}
