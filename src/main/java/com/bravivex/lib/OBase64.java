package com.bravivex.lib;

/**
 * The android.util.Base64 decode call (flags 0: the default alphabet, line breaks allowed).
 */
public class OBase64 {

	public static byte[] decode(String s, int flags) {
		// flags is not read. The MIME decoder skips line breaks and any other characters outside
		// the alphabet.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
