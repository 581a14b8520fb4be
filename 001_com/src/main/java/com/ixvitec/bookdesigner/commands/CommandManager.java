package com.ixvitec.bookdesigner.commands;

import com.ixvitec.bookdesigner.enums.EnumUndoHistoryCmd;
import com.ixvitec.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * Runs every command and keeps the undo and redo histories.
 * <p>
 * A command run while another one is running on the same thread (from its doIt or undoIt, or
 * during an undo or redo) is part of that outer command: it runs, but only the outer command
 * goes into the history. Commands also come from pool threads, so the histories are guarded by a
 * lock that is never held while a command runs.
 */
public class CommandManager {
	private static Logger logger = Log.getLogger();

	/**
	 * Oldest entries are dropped beyond this, as commands keep pages and images alive.
	 */
	private static final int MAX_HISTORY = 100;

	private final Deque<AbstractCommand> undoHistory = new ArrayDeque<AbstractCommand>();
	private final Deque<AbstractCommand> redoHistory = new ArrayDeque<AbstractCommand>();

	/**
	 * How many commands are running on the current thread.
	 */
	private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	public void invokeCommand(AbstractCommand command) {
		int[] running = depth.get();
		running[0]++;
		try {
			if (command instanceof Undo) {
				undo();
			} else if (command instanceof Redo) {
				redo();
			} else {
				EnumUndoHistoryCmd result = command.doIt();
				record(command, result, running[0] == 1, true);
			}
		} finally {
			running[0]--;
		}
	}

	/**
	 * Takes back the last command; one that cannot be undone is dropped.
	 */
	private void undo() {
		AbstractCommand command;
		synchronized (this) {
			command = undoHistory.pollFirst();
		}
		if (command == null) {
			logger.debug("Nothing to undo");
			return;
		}
		if (command.undoIt()) {
			synchronized (this) {
				push(redoHistory, command);
			}
		} else {
			logger.info("Could not undo " + command.getClass().getSimpleName());
		}
	}

	/**
	 * Runs the last undone command again.
	 */
	private void redo() {
		AbstractCommand command;
		synchronized (this) {
			command = redoHistory.pollFirst();
		}
		if (command == null) {
			logger.debug("Nothing to redo");
			return;
		}
		record(command, command.doIt(), true, false);
	}

	/**
	 * A new command clears the redo history; a redone one leaves it.
	 */
	private synchronized void record(AbstractCommand command, EnumUndoHistoryCmd result, boolean topLevel,
			boolean isNew) {
		if (result == EnumUndoHistoryCmd.CLEAR_UNDO_HISTORY) {
			undoHistory.clear();
			redoHistory.clear();
		} else if (result == EnumUndoHistoryCmd.ADD_TO_UNDO_HISTORY && topLevel) {
			push(undoHistory, command);
			if (isNew) {
				redoHistory.clear();
			}
		}
	}

	private static void push(Deque<AbstractCommand> history, AbstractCommand command) {
		history.addFirst(command);
		if (history.size() > MAX_HISTORY) {
			history.removeLast();
		}
	}
}
