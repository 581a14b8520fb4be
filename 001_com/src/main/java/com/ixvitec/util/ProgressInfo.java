/*
 * Plain holder for one operation's name, status text and counters, the value handed to
 * ProgressMonitor implementations.
 */
package com.ixvitec.util;

public class ProgressInfo {
	private String operation;
	private String status;
	private long lastIncrement;
	private long currentProgressCounter;
	private long totalCounter;
	
	public String getOperation() {
		return operation;
	}

	public final void setOperation(String operation) {
		this.operation = operation;
	}

	public String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public long getLastIncrement() {
		return lastIncrement;
	}

	public final void setLastIncrement(long lastCounter) {
		this.lastIncrement = lastCounter;
	}

	public final long getCurrentProgressCounter() {
		return currentProgressCounter;
	}

	public final void setCurrentProgressCounter(long counter) {
		this.currentProgressCounter = counter;
	}

	public final long getTotalCounter() {
		return totalCounter;
	}

	public final void setTotalCounter(long total) {
		this.totalCounter = total;
	}

	/**
	 * True only while the current counter is below the total; with both at their default 0, or
	 * once current reaches or passes total, it returns false, and lastIncrement plays no part.
	 */
	public final boolean isInProgress() {
		return currentProgressCounter < totalCounter;
	}
}
