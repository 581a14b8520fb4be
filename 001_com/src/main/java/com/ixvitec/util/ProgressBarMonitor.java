/*
 * Tracks a task's progress as a current value, a maximum and a status message, and can mirror it
 * onto a Swing progress bar. start, both setCurrent forms and stop update the shared fields, then
 * notify ChangeListeners on the event dispatch thread. Given a bar, the constructor registers a
 * listener that copies current into it.
 */
package com.ixvitec.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressBarMonitor {
    private JProgressBar progressBar;
    private int maximum;

    String message;

    int current;

    private int total;

    boolean indeterminate;

    boolean completed;

    public ProgressBarMonitor(boolean indeterminate, int max, JProgressBar progressBar) {
        this.indeterminate = indeterminate;
        maximum = max;
        this.progressBar = progressBar;

        // With a null bar no listener is added, so the monitor only stores state and notifies
        // listeners added later.
        if (progressBar != null) {
            progressBar.setMaximum(maximum);
            progressBar.setIndeterminate(indeterminate);

            addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    updateProgressBar(e);
                }
            });
        }
    }

    private void updateProgressBar(ChangeEvent e) {
        // The event is ignored; the bar shows whatever current holds when the posted notification
        // runs, so rapid updates from another thread may show only the latest value.
        progressBar.setValue(current);
    }

    public void start(String msg) {
        message = msg;
        current = 0;
        if (progressBar != null) {
            // Reapplies indeterminate and maximum here, so a change made through setIndeterminate
            // reaches the bar only at the next start.
            progressBar.setIndeterminate(indeterminate);
            progressBar.setMaximum(maximum);
            progressBar.setValue(0);
        }

        completed = false;

        fireChangeEvent();
    }

    public void stop(String msg) {
        message = msg;
        // Jumping current to maximum makes the bar read full on completion, and the bar leaves
        // indeterminate mode while the indeterminate field keeps its value.
        current = maximum;
        completed = true;

        if (progressBar != null)
            progressBar.setIndeterminate(false);
        fireChangeEvent();
    }

    public void setCurrent(String status, int value) {
        current = value;
        message = status;
        fireChangeEvent();
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getMessage() {
        return message;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public void setCurrent(String status) {
        message = status;
        fireChangeEvent();
    }

    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /**
     * One event object, with this monitor as its source, is reused for every notification.
     */
    private ChangeEvent ce = new ChangeEvent(this);

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("nls")
    private void fireChangeEvent() {
        // listeners are always notified on the event dispatch thread
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireChangeEvent();
                }
            });
            return;
        }
        for (ChangeListener listener : listeners) {
            listener.stateChanged(ce);
        }
    }

}
