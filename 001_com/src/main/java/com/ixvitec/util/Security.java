package com.ixvitec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, used to check uploaded files against the server's copy.
 */
public class Security {

	/**
	 * MD5 of the whole file. A read error is thrown as UncheckedIOException.
	 */
	public static MessageDigest createMD5(File file) {
		MessageDigest md5 = newMD5();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) != -1)
				md5.update(buf, 0, len);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot compute the MD5 of " + file, e);
		}
		return md5;
	}

	public static MessageDigest createMD5(byte[] bytes) {
		MessageDigest md5 = newMD5();
		md5.update(bytes);
		return md5;
	}

	/**
	 * Lowercase hex of the digest. This completes the digest, which is then reset.
	 */
	public static String messageDigestToHexString(MessageDigest digest) {
		byte[] bytes = digest.digest();
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5
			throw new IllegalStateException(e);
		}
	}
}
