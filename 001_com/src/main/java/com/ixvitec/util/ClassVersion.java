/*
 * Reports which Java release produced a compiled class file by reading the file's header: the
 * magic number, then the minor and major version numbers. The path-based printer opens a stream
 * and hands it to the stream-based printer. The getter does the same reading but returns the text
 * instead of printing it. Both map the major number through a read-only table built once in the
 * static block for majors 45 through 65.
 */
package com.ixvitec.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClassVersion
{
	/**
	 * Filled only in the static initializer and then wrapped as unmodifiable, so lookups never
	 * change it.
	 */
	private static final Map<Integer, String> majorVersionToJdkVersion;

	static
	{
		Map<Integer, String> tempMajorVersionToJdkVersion = new HashMap<Integer, String>();
		tempMajorVersionToJdkVersion.put(45, "JDK 1.1");
		tempMajorVersionToJdkVersion.put(46, "JDK 1.2");
		tempMajorVersionToJdkVersion.put(47, "JDK 1.3");
		tempMajorVersionToJdkVersion.put(48, "JDK 1.4");
		tempMajorVersionToJdkVersion.put(49, "J2SE 5");
		tempMajorVersionToJdkVersion.put(50, "Java SE 6");
		tempMajorVersionToJdkVersion.put(51, "Java SE 7");
		tempMajorVersionToJdkVersion.put(52, "Java SE 8");
		// Java SE 9 to 21: the major version is the release plus 44
		for (int major = 53; major <= 65; major++)
			tempMajorVersionToJdkVersion.put(major, "Java SE " + (major - 44));
		majorVersionToJdkVersion = Collections.unmodifiableMap(tempMajorVersionToJdkVersion);
	}

	/**
	 * Only a file that cannot be opened is caught here. A stream that is not a class file throws
	 * IllegalArgumentException up to the caller. The stream is closed in every case.
	 */
	public static void printCompiledMajorMinorVersions(
			String pathFileName)
	{
		try
		{
			DataInputStream input = new DataInputStream(
					new FileInputStream(pathFileName));
			try
			{
				printCompiledMajorMinorVersions(input, pathFileName);
			}
			finally
			{
				try
				{
					input.close();
				}
				catch (IOException closeEx)
				{
					// Nothing more to do once the result has been printed.
				}
			}
		}
		catch (FileNotFoundException fnfEx)
		{
			System.out.println("ERROR: Unable to find file " + pathFileName);
		}
	}

	public static void printCompiledMajorMinorVersions(DataInputStream input,
													   String dataSourceName)
	{
		try
		{
			// Each unsigned short becomes hex without padding, and the two are joined. Both halves
			// of the class-file magic are four hex digits, so a real class file yields exactly
			// cafebabe.
			String firstFourBytes = Integer.toHexString(input.readUnsignedShort())
									+ Integer.toHexString(input.readUnsignedShort());
			if (!firstFourBytes.equalsIgnoreCase("cafebabe"))
			{
				throw new IllegalArgumentException(dataSourceName
												   + " is NOT a Java .class file.");
			}
			// The header stores the minor version before the major one, so this read order
			// matters. The printed line reads, for example, "X.class was compiled with Java SE 8
			// (52/0)".
			int minorVersion = input.readUnsignedShort();
			int majorVersion = input.readUnsignedShort();
			System.out.println(dataSourceName + " was compiled with " +
							   convertMajorVersionToJdkVersion(majorVersion) +
							   " (" + majorVersion + "/" + minorVersion + ")");
		}
		catch (IOException exception)
		{
			System.out.println("ERROR: Unable to process file " + dataSourceName +
							   " to determine JDK compiled version - " + exception);
		}
	}

	/**
	 * Same checks as the printer, but returns text such as "Java SE 17 (61/0)", and null after an
	 * I/O error. A stream that is not a class file still throws IllegalArgumentException.
	 */
	public static String getCompiledMajorMinorVersions(DataInputStream input,
													   String dataSourceName)
	{
		try
		{
			String firstFourBytes = Integer.toHexString(input.readUnsignedShort())
									+ Integer.toHexString(input.readUnsignedShort());
			if (!firstFourBytes.equalsIgnoreCase("cafebabe"))
			{
				throw new IllegalArgumentException(dataSourceName
												   + " is NOT a Java .class file.");
			}
			int minorVersion = input.readUnsignedShort();
			int majorVersion = input.readUnsignedShort();
			return convertMajorVersionToJdkVersion(majorVersion) + " (" + majorVersion + "/" + minorVersion + ")";

		}
		catch (IOException exception)
		{
			System.out.println("ERROR: Unable to process file " + dataSourceName +
							   " to determine JDK compiled version - " + exception);
			return null;
		}
	}

	/**
	 * A major missing from the table, such as 44 or 66, gives a descriptive text rather than null.
	 */
	public static String convertMajorVersionToJdkVersion(int majorVersion)
	{
		return majorVersionToJdkVersion.get(majorVersion) != null ?
			   majorVersionToJdkVersion.get(majorVersion) :
			   "Unknown JDK version for 'major version' of " + majorVersion;
	}

	/**
	 * Exits with status -1 when no argument is given, and reads only the first argument.
	 */
	public static void main(String[] arguments)
	{
		if (arguments.length < 1)
		{
			System.out.println("USAGE: java ClassVersion <nameOfClassFile.class>");
			System.exit(-1);
		}
		printCompiledMajorMinorVersions(arguments[0]);
	}
}
