package com.bravivex.lib;

import java.io.IOException;

/**
 * Base64 helpers used by the queue-server protocol, handed on to java.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] source, int off, int len) {
		// Only source[off, off+len) is encoded, so the output covers just that slice.
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(source, off, off + len));
	}

	public static byte[] decode(String s) throws IOException {
		try {
			// The MIME decoder skips characters outside the alphabet, such as line breaks.
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Bad input turns into IOException.
			throw new IOException(e.getMessage());
		}
	}
}
