/*
 * Callbacks the downloader uses to validate, reload and report failures.
 */
package com.telrinia.webutils.fileUtils;

import java.io.File;

public interface FileDownloadListener {
	
	void validateFile(File f) throws Exception;
	void loadFile();
	void handleError(Throwable t);

}
