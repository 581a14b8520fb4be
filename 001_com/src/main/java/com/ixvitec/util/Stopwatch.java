/*
 * Measures wall time in milliseconds from System.nanoTime, either until stop is called or up to
 * the moment elapsed is read, and reports it through a logger or standard output. Every
 * constructor starts timing at once; the Runnable form also runs the task and stops, so elapsed
 * afterwards gives that task's duration.
 */
package com.ixvitec.util;

import org.apache.log4j.Logger;

public class Stopwatch {

	private final static Logger logger = Log.getLogger();
	private long startTime;
	/**
	 * -1 marks a running watch; elapsed then measures against the current time.
	 */
	private long endTime = -1;

	private String message = null;

	private Logger message_logger = null;

	public Stopwatch() {
		start();
	}

	public Stopwatch(String _message, Logger logger) {
		message = _message;
		message_logger = logger;
		start();
	}

	public Stopwatch(String p_message) {
		message = p_message;
		start();
	}

	public Stopwatch(Runnable runnable) {
		start();
		runnable.run();
		stop();
	}

	public void start() {
		startTime = now();
	}

	public void stop() {
		endTime = now();
	}

	/**
	 * Interruption is logged and the interrupt flag is restored, so the sleep may end early and the
	 * caller can see the interrupt.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.error("", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 
	 * 1 000 000 000 nanosecondes = 1 seconde 1 000 000 nanosecondes = 1
	 * milliseconde (div 1e6) 1 000 nanosecondes = 1 microseconde (div 1e3)
	 **/
	public double elapsed() {
		// Nanoseconds divide by 1e6 into fractional milliseconds, e.g. 2,500,000 ns gives 2.5.
		if (endTime == -1)
			return ((now() - startTime)) / 1000000.0;
		else
			return ((endTime - startTime)) / 1000000.0;
	}

	public static long now() {
		return System.nanoTime();
	}

	@SuppressWarnings("nls")
	public void Log(final Logger logger) {
		logger.info("Elapsed time : " + elapsed() + " ms");
	}

	@Override
	@SuppressWarnings("nls")
	public String toString() {
		return "Elapsed time : " + elapsed() + " ms";
	}

	public void close() {
		if (message_logger != null) {
			if (message != null) {
				// The message is joined straight to the number, so it must carry its own separator
				// or spacing.
				message_logger.debug(message + elapsed() + " ms");
			} else {
				message_logger.debug("Elapsed time : " + elapsed() + " ms");
			}
		} else {

			if (message != null) {
				System.out.println(message + elapsed() + " ms");
			} else {
				System.out.println("Elapsed time : " + elapsed() + " ms");
			}
		}
	}
}
