/*
 * Gzips a byte array in memory and reverses it; unzipping input that is not GZIP data throws an
 * IOException.
 */
package com.telrinia.webutils.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays.
 */
public class StringZipper {

	public static byte[] zipBytesToBytes(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the GZIP stream before toByteArray writes its trailer; reading bos inside the
		// block would give a cut-off archive.
		try (GZIPOutputStream zos = new GZIPOutputStream(bos)) {
			zos.write(data);
		}
		return bos.toByteArray();
	}

	public static byte[] unzipBytesToBytes(byte[] data) throws IOException {
		try (GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return zis.readAllBytes();
		}
	}
}
