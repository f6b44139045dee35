/*
 * Wraps java.util.Base64's basic decoder and reports a null input or any decoding failure as
 * IOException.
 */
package com.torvirix.common;

import java.io.IOException;

/**
 * Base64 decoding of the images the offers backend sends.
 */
public class Base64 {

	/**
	 * Decodes a Base64 string (standard alphabet).
	 * @throws IOException if the string is null or not valid Base64
	 */
	public static byte[] decode(String str) throws IOException {
		if (str == null) {
			throw new IOException("Base64: no input");
		}
		try {
			// trim() drops leading and trailing whitespace. The basic decoder still rejects line
			// breaks or other non-alphabet characters inside the string, and they end up as
			// IOException.
			return java.util.Base64.getDecoder().decode(str.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Base64: bad input", e);
		}
	}
}
