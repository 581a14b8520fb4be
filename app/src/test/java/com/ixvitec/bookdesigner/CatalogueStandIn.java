package com.ixvitec.bookdesigner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * The catalogue stand-in for the tests: Python's http.server, a child process of the test JVM,
 * serving the catalogue folder that the build writes (target/catalogue, from stubs/catalogue) on
 * 127.0.0.1:8741, where config.properties points remote.config.url. Stopped when the test JVM ends.
 */
public final class CatalogueStandIn {

	public static final int PORT = 8741;

	/** target/catalogue, named by the app module's pom. */
	public static final File FOLDER = new File(System.getProperty("catalogue.dir"));

	private static Process process;
	private static boolean stopAtExit;

	private CatalogueStandIn() {
	}

	public static synchronized void start() throws Exception {
		if (process != null)
			return;
		if (answers())
			throw new IllegalStateException("127.0.0.1:" + PORT + " is taken: another catalogue stand-in is running");
		File folder = FOLDER.getCanonicalFile();
		ProcessBuilder builder = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT),
				"--bind", "127.0.0.1", "--directory", folder.getPath());
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(folder.getParentFile(), "catalogue-stand-in.log")));
		process = builder.start();
		if (!stopAtExit) {
			stopAtExit = true;
			Runtime.getRuntime().addShutdownHook(new Thread(CatalogueStandIn::stopQuietly));
		}
		long end = System.currentTimeMillis() + 20000;
		while (!answers()) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				process.destroy();
				process = null;
				throw new IllegalStateException("the catalogue stand-in did not start, see target/catalogue-stand-in.log");
			}
			Thread.sleep(50);
		}
	}

	public static synchronized void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor(20, TimeUnit.SECONDS);
			process = null;
		}
	}

	private static void stopQuietly() {
		try {
			stop();
		} catch (Exception e) {
			// the JVM is ending
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
