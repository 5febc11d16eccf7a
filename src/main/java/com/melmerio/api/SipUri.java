package com.melmerio.api;

import java.nio.charset.StandardCharsets;

public final class SipUri {
	private static final String USER_UNRESERVED = "-_.!~*'()&=+$,;?/";

	private SipUri() {
	}

	/** Escapes the user part of a SIP URI (RFC 3261): other characters become %XX. */
	public static String encodeUser(String user) {
		StringBuilder sb = new StringBuilder();
		// Works on UTF-8 bytes, so one non-ASCII character becomes several escapes: "é" gives
		// "%C3%A9".
		for (byte b : user.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			// The c < 0x80 test stops bytes of multibyte characters from passing isLetterOrDigit
			// as Latin-1 letters.
			if (c < 0x80 && (Character.isLetterOrDigit(c) || USER_UNRESERVED.indexOf(c) >= 0)) {
				sb.append(c);
			} else {
				// "%%" writes a literal percent, so a space gives "%20".
				sb.append(String.format("%%%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}
}
