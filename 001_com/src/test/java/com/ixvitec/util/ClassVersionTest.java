/*
 * Runs ClassVersion.main and captures what it prints for a class file from this build, a
 * hand-written class header and an absent file. A text file with a .class name is instead expected
 * to make main throw IllegalArgumentException.
 */
package com.ixvitec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P4: the class-file version printer, run by its main. */
class ClassVersionTest
{
	@TempDir
	File dir;

	@Test
	void namesTheJavaVersionOfAClassFileAndRefusesOtherFiles() throws Exception
	{
		// a class of this build (Java 17), and the header of a Java 8 one
		File built = new File(ClassVersion.class.getResource("ClassVersion.class").toURI());
		assertEquals(built.getPath() + " was compiled with Java SE 17 (61/0)", printed(built));
		File java8 = new File(dir, "Old.class");
		// The class-file magic number followed by minor version 3 and major version 52, which is
		// all the printer needs to report 52/3.
		Files.write(java8.toPath(), new byte[] { (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 3, 0, 52 });
		assertEquals(java8.getPath() + " was compiled with Java SE 8 (52/3)", printed(java8));

		File text = new File(dir, "notes.class");
		Files.writeString(text.toPath(), "not a class file");
		assertThrows(IllegalArgumentException.class, () -> ClassVersion.main(new String[] { text.getPath() }));
		File missing = new File(dir, "Missing.class");
		assertEquals("ERROR: Unable to find file " + missing.getPath(), printed(missing));
	}

	private static String printed(File classFile)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush with UTF-8 sends every print into the buffer; the finally block puts the real
		// System.out back even when main throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try
		{
			ClassVersion.main(new String[] { classFile.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8).trim();
	}
}
