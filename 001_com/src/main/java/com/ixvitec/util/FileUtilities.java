package com.ixvitec.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileUtilities {
	private static final Logger	logger	= Log.getLogger();

	/**
	 * Copies the source file to the given destination. If the dest is a directory, then in it it will create a file with the same name as the source file. If the dest is a file that already exists, and
	 * is writable, it will be overwritten.
	 * 
	 * @param sourceFile
	 * @param dest
	 * @return
	 */
	public static boolean copyFile(File sourceFile, File dest) {
		// Asserts only run with -ea. The check below repeats the same test at runtime and returns
		// false instead.
		assert sourceFile.exists() && sourceFile.isFile();

		try {
			if (!sourceFile.exists() || !sourceFile.isFile())
				return false;

			// A directory destination gets a file with the source's name inside it.
			if (dest.isDirectory())
				dest = new File(dest, sourceFile.getName());

			if (!dest.exists())
				if (!dest.createNewFile())
					return false;

			FileChannel source = null;
			FileChannel destination = null;
			try {
				source = new FileInputStream(sourceFile).getChannel();
				destination = new FileOutputStream(dest).getChannel();
				// FileOutputStream has already truncated an existing destination, so the result
				// holds exactly source.size() bytes.
				destination.transferFrom(source, 0, source.size());
			} finally {
				if (source != null)
					source.close();

				if (destination != null)
					destination.close();
			}
		} catch (IOException e) {
			String message = String.format("Error copying file '%s' to '%s': %s", sourceFile, dest, e.toString());
			logger.error(message);
			return false;
		}

		return true;
	}

	/**
	 * Copies the source file to the given destination. If the dest is a directory, then in it it will create a file with the same name as the source file. If the dest is a file that already exists, and
	 * is writable, it will be overwritten.
	 * 
	 * @param src
	 * @param dest
	 * @return True on success
	 */
	public static boolean copyFolderRecursively(File src, File dest) {
		assert src != null && src.exists();
		assert (!dest.exists() || dest.isDirectory());

		// A null or missing source counts as success.
		if (src == null || !src.exists())
			return true;

		try {
			// The destination is always made a directory, even when src is a plain file. copyFile
			// then places the file inside it.
			if (!dest.exists())
				if (!dest.mkdirs())
					return false;

			if (src.isDirectory()) {
				File[] files = src.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Files are copied straight into dest, and each subdirectory into dest/name.
					// For a plain file newDest is dest itself, which already exists.
					File newDest = dest;

					if (file.isDirectory())
						newDest = new File(dest, file.getName());

					if (!newDest.exists())
						if (!newDest.mkdirs())
							return false;

					if (!copyFolderRecursively(file, newDest))
						return false;
				}
			} else if (!copyFile(src, dest))
				return false;

			return true;
		} catch (SecurityException se) {
			return false;
		}
	}

	/**
	 * Deletes ALL files and subfolders within the given folder. The folder itself is deleted only if rmdir is set.
	 * 
	 * @param dir
	 * @param rmdir
	 * @return
	 */
	public static boolean deleteFolderContentRecursively(File dir, boolean rmdir) {
		assert dir == null || !dir.exists() || dir.isDirectory();

		// A null or missing folder returns false.
		if (dir == null || !dir.exists())
			return false;

		File fileToDelete = null;
		try {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				fileToDelete = files[i];

				// Subdirectories are removed entirely, not just emptied.
				if (fileToDelete.isDirectory()) {
					if (!deleteFolderContentRecursively(fileToDelete, true))
						return false;
				} else if (!fileToDelete.delete())
					return false;
			}

			// The folder is deleted only after its content, because File.delete fails on a
			// directory that is not empty.
			if (rmdir && !dir.delete())
				return false;

			return true;
		} catch (SecurityException e) {
			String message = String.format("Error deleting dir '%s' : %s", dir.getAbsolutePath(), e.toString());
			logger.error(message);
			return false;
		}
	}

	/**
	 * Deletes files within the given directory that match the given regular expression. This function does not look through the folder recursively.
	 * 
	 * @param dir
	 * @param regexPattern
	 */
	public static void deleteFiles(File dir, final String regexPattern) {
		assert dir == null || !dir.exists() || dir.isDirectory();

		if (dir == null || !dir.exists())
			return;

		File[] filesToDelete = dir.listFiles (new FilenameFilter () {
			@Override
			public boolean accept (File dir, String name) {
				// String.matches must match the whole name, so "tmp" does not match "a.tmp", while
				// ".*\\.tmp" does.
				return name.matches(regexPattern);
			}
		});

		// Results of delete are not checked, and nothing is reported.
		for (File file : filesToDelete)
			file.delete();
	}

	/**
	 * Recursively goes through the given folder and lists ALL the files in the directory tree.
	 * 
	 * @param dir
	 * @param filter
	 *            - Can be null
	 * @return
	 */
	public static File[] listFilesRecursively(File dir, boolean includeDirectories, FilenameFilter filter) {
		List<File> result = new ArrayList<File>();
		listFilesRecursively(dir, includeDirectories, filter, result);
		return result.toArray(new File[result.size()]);
	}

	/**
	 * Directories are always descended into, even when the filter rejects them. The filter
	 * receives the parent directory and the entry name. A directory is added before its content.
	 */
	public static void listFilesRecursively(File dir, boolean includeDirectories, FilenameFilter filter, List<File> accumulator) {
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				if (includeDirectories)
					if (filter == null || filter.accept(dir, file.getName()))
						accumulator.add(file);

				listFilesRecursively(file, includeDirectories, filter, accumulator);
			} else {
				if (filter == null || filter.accept(dir, file.getName()))
					accumulator.add(file);
			}
		}
	}

	/**
	 * Tells if the given directory contains the given file name.
	 * 
	 * @param dir
	 * @param filename
	 *            - The filename to look for (including the ext if desired) or null for any
	 * @return
	 */
	public static boolean folderContains(File dir, final String filename) {
		File[] files = dir.listFiles (new FilenameFilter () {
			@Override
			public boolean accept (File dir, String name) {
				// Names are compared ignoring case. A null filename matches any entry, so the
				// result is true for any non-empty folder.
				return (filename == null) || (filename.equalsIgnoreCase(name));
			}
		});
		return (files != null) && (files.length > 0);
	}

	/**
	 * Gets the base image name of the given file: test.png -> test
	 * 
	 * @param file
	 * @return
	 */
	public static String getBaseName(File file) {
		if (file == null)
			return null;

		String name = file.getName();
		return getBaseName(name);
	}

	/**
	 * Gets the base image name of the given filename: test.png -> test
	 * 
	 * @param fileName
	 * @return - Returns fileName - If there is no . in it
	 */
	public static String getBaseName(String fileName) {
		if (fileName != null) {
			// This cuts at the first dot: "archive.tar.gz" gives "archive", and ".bashrc" gives
			// "".
			int dotIndex = fileName.indexOf(".");

			if (dotIndex == -1)
				return fileName;

			return (fileName.substring(0, dotIndex));
		}

		return null;
	}

	/**
	 * Gets the suffix of the file (minus the dot): /home/user/file.txt --> txt Returns null if file is null or no dot is found
	 * 
	 * @param file
	 * @return
	 */
	public static String getSuffix(File file) {
		String suffix = null;

		if (file != null) {
			String path = file.getName();

			// This uses the last dot of the file name, so "/home/my.dir/file" gives null
			// and "file." gives "".
			if (path.lastIndexOf('.') != -1) {
				suffix = path.substring(path.lastIndexOf('.'));

				if (suffix.startsWith("."))
					suffix = suffix.substring(1);
			}
		}

		return suffix;
	}

	/**
	 * Downloads the file from the given url into a string
	 * 
	 * @param url
	 * @return
	 */
	public static String downloadFileToString(URL url) {
		if (url == null)
			return null;

		try {
			InputStream stream = url.openStream();
			String content = FileUtilities.readInputStreamToString(stream, "UTF-8");
			stream.close();
			return content;
		} catch (IOException e) {
			logger.error("Error downloading file: " + url.toString() + " -- " + e.toString());
			return null;
		}
	}

	/**
	 * Downloads the file from the given url to the given outputFile
	 * 
	 * @param url
	 * @param outputFile
	 * @return
	 */
	public static boolean downloadFile(URL url, File outputFile) {
		if (url == null)
			return false;

		try {
			URLConnection urlConnection = url.openConnection();
			return downloadFileInternal(urlConnection, outputFile, null, 0);
		} catch (IOException e) {
			logger.error("Error downloading file: " + url.toString() + " -- " + e.toString());
			return false;
		}
	}

	/**
	 * Downloads the file from the given url to the given outputFile
	 * 
	 * @param url
	 * @param outputFile
	 * @param connectionTimeout
	 * @param readTimeout
	 * @param progressMonitor
	 * @param progressGranularity
	 *            - The amount on change of bytes you want the progressMonitor to be notified
	 * @return
	 */
	public static boolean downloadFile(URL url, File outputFile, int connectionTimeout, int readTimeout, ProgressMonitor progressMonitor, long progressGranularity) {
		if (url == null)
			return false;

		try {
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(readTimeout);

			return downloadFileInternal(urlConnection, outputFile, progressMonitor, progressGranularity);
		} catch (Exception e) {
			logger.error("Error downloading file: " + url.toString() + " -- " + e.toString());
			return false;
		}
	}

	/**
	 * Shared by both downloadFile overloads. Every failure is logged and turned into false. A null
	 * progressMonitor turns off all counting, and the byte counters only advance when a monitor is
	 * present.
	 */
	private static boolean downloadFileInternal(URLConnection urlConnection, File outputFile, ProgressMonitor progressMonitor, long progressGranularity) {
		Stopwatch sw = new Stopwatch();
		InputStream in = null;
		FileOutputStream out = null;

		try {
			try {
				sw.start();
				urlConnection.connect();
			} catch (SocketTimeoutException e) {
				// A connect timeout is only logged here. getInputStream below connects again if
				// needed, so a timeout or IO error from there is what ends the download.
				logger.error("Connection timeout: " + sw.elapsed() + ", URL: " + urlConnection.getURL().toString(), e);
			}

			in = urlConnection.getInputStream();
			out = new FileOutputStream(outputFile);

			int count;
			byte[] buffer = new byte[64 * 1024];

			int readCount = 0;
			int readCountSinceLastUpdate = 0;

			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);

				// The interrupt is checked after each buffer is written. The partial file is
				// deleted and the method returns false. isInterrupted does not clear the flag, so
				// the caller still sees the interrupt.
				if (Thread.currentThread().isInterrupted()) {
					out.close();
					in.close();
					outputFile.delete();
					throw new InterruptedException();
				}

				if (progressMonitor != null) {
					readCount += count;
					readCountSinceLastUpdate += count;

					// With full 64 KiB reads and a granularity of 100000, the first report comes
					// after the second read, with 131072 as both counter and increment. A
					// granularity of zero or less reports after every read. Bytes after the last
					// report are never reported.
					if (readCountSinceLastUpdate >= progressGranularity) {
						ProgressInfo pi = new ProgressInfo();
						pi.setCurrentProgressCounter(readCount);
						pi.setLastIncrement(readCountSinceLastUpdate);
						progressMonitor.setProgressInfo(pi);

						readCountSinceLastUpdate = 0;
					}
				}

				Thread.yield();
			}

			out.close();
			in.close();

			logger.debug(String.format("Downloaded file %s in %.2f ms", outputFile.getPath(), sw.elapsed()));

			return true;
		} catch (SocketTimeoutException e) {
			logger.error("read timeout: " + sw.elapsed() + ", URL: " + urlConnection.getURL().toString(), e);
		} catch (IOException e) {
			logger.error("Error downloading file: " + urlConnection.getURL().toString() + " -- " + e.toString(), e);
		} catch (InterruptedException e) {
			logger.error("Error downloading file: " + urlConnection.getURL().toString() + " -- " + e.toString(), e);
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}

		if (out != null)
			outputFile.delete();

		return false;
	}

	/**
	 * Reads the entire content of the file into a string.
	 * 
	 * @param file
	 * @return
	 */
	public static String readFileToString(File file) {
		return readFileToString(file, "UTF-8");
	}

	/**
	 * Reads the entire content of the file into a string.
	 * 
	 * @param file
	 * @param charsetName
	 *            - "UTF-8" or "US-ASCII", etc
	 * @return
	 */
	public static String readFileToString(File file, String charsetName) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));

			String line;
			StringBuilder sb = new StringBuilder();

			// readLine drops line terminators and each line gets "\n" back. So "a\r\nb" becomes
			// "a\nb\n", and an empty file gives "". The method returns null on any error.
			while ((line = in.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}

			in.close();

			return sb.toString();
		} catch (Exception e) {
			logger.error("Error reading from file: " + file.getAbsolutePath(), e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Reads the entire content of the inputStream into a string.
	 * 
	 * @param stream
	 * @return
	 */
	public static String readInputStreamToString(InputStream stream) {
		return readInputStreamToString(stream, "UTF-8");
	}

	/**
	 * Reads the entire content of the inputStream into a string.
	 * 
	 * @param stream
	 * @param charsetName
	 *            - "UTF-8" or "US-ASCII", etc
	 * @return
	 */
	public static String readInputStreamToString(InputStream stream, String charsetName) {
		final char[] buffer = new char[4096];
		StringBuilder sb = new StringBuilder();
		Reader in = null;

		int read;
		try {
			in = new InputStreamReader(stream, charsetName);

			// Reads until end of stream. On an error, null is returned rather than the part read so
			// far. The stream is not closed here.
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read > 0) {
					sb.append(buffer, 0, read);
				}
			} while (read >= 0);
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
			return null;
		} catch (IOException e) {
			logger.error("", e);
			return null;
		}

		return sb.toString();
	}

	/**
	 * Reads a text file that can be found either as a resources (thru the resource class loader) or as a regular file. Use this function when you're not sure where the file is. If the file is located as a
	 * resource it will be located based on the filename, not the entire path.
	 * 
	 * @param clazz
	 * @param file
	 * @return Null if the file doesn't exist as a resource nor as a file
	 */
	public static String readTextFileAsResourceOrFile(Class<?> clazz, File file) {
		String content = null;

		// Without a leading slash, the resource name is resolved relative to clazz's package. A
		// resource wins over a file of the same name.
		InputStream inputStream = clazz.getResourceAsStream(file.getName());
		if (inputStream != null)
			content = readInputStreamToString(inputStream);
		else if (file.exists())
			content = readFileToString(file);

		return content;
	}

	/**
	 * Writes the string to the given file.
	 * 
	 * @param content
	 * @param file
	 * @return
	 */
	public static boolean writeStringToFile(String content, File file) {
		FileOutputStream stream = null;
		BufferedWriter bf = null;
		FileChannel fc = null;

		try {
			stream = new FileOutputStream(file);
			fc = stream.getChannel();
			// The file is truncated and written as UTF-8.
			bf = new BufferedWriter(Channels.newWriter(fc, "UTF-8"));
			bf.write(content);
			bf.close();
			fc.close();
			return true;
		} catch (Exception e) {
			logger.error("Error writing to file: " + file.getAbsolutePath(), e);
			return false;
		} finally {
			try {
				stream.close();
				bf.close();
				fc.close();
			} catch (Exception e) {
				logger.error("Error closing streams...", e);
			}
		}
	}

	/**
	 * Returns the class file for the given class.
	 * 
	 * @param clazz
	 * @return
	 */
	public static File getClassFile(Class<?> clazz) {
		try {
			File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			// For example, com.ixvitec.util.FileUtilities becomes
			// com/ixvitec/util/FileUtilities.class under the code source location.
			String classPath = clazz.getName().replace('.', File.separatorChar) + ".class";
			file = new File(file, classPath);
			return file;
		} catch (URISyntaxException e) {
			logger.error("", e);
		}

		return null;
	}

	/**
	 * Gets the absolute path of the given file, with every character other than letters, dots and dashes replaced by an underscore
	 * 
	 * @param file
	 * @return
	 */
	public static String getEscapedFileAbsolutePath(File file) {
		return escapeString(file.getAbsolutePath());
	}

	static String escapeString(String text) {
		// Digits and separators are also replaced: "/tmp/a1.txt" gives "_tmp_a_.txt".
		final String result = text.replaceAll("[^a-zA-Z.-]", "_");
		return result;
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			logger.error("Error closing stream", e);
		}
	}
}
