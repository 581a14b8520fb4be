/*
 * Single-method callback receiving ProgressInfo updates; implementations may throw
 * InterruptedException.
 */
package com.ixvitec.util;

public interface ProgressMonitor {
	void setProgressInfo(ProgressInfo info) throws InterruptedException;
}
