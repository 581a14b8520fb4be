package com.ixvitec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The MD5 digests the upload (J21) compares with the server's copy of each file. */
class SecurityTest
{
	private static final String FOX = "The quick brown fox jumps over the lazy dog";
	private static final String FOX_MD5 = "9e107d9d372bb6826bd81d3542a419d6";

	@Test
	void md5OfAFileAndOfItsBytesIsTheKnownDigest() throws Exception
	{
		File file = File.createTempFile("fox", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), FOX.getBytes(StandardCharsets.US_ASCII));
		assertEquals(FOX_MD5, Security.messageDigestToHexString(Security.createMD5(file)));
		assertEquals(FOX_MD5, Security.messageDigestToHexString(Security.createMD5(FOX.getBytes(StandardCharsets.US_ASCII))));
		// a zero byte keeps both hex digits
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Security.messageDigestToHexString(Security.createMD5(new byte[0])));
	}
}
