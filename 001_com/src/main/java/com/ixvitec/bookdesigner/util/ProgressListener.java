package com.ixvitec.bookdesigner.util;

/**
 * Progress is reported per numbered group, out of getNumberOfProgressGroups groups.
 */
public interface ProgressListener {

    int getCurrentProgressGroup();

    void setCurrentProgressGroup(int progressGroup);

    int getNumberOfProgressGroups();

    void setNumberOfProgressGroups(int numberOfProgressGroups);

    /**
     * @throws InterruptedException
     *             -- thrown when user elect to cancel an operation
     */
    void progressUpdate(int page, int totalPages, double progress) throws InterruptedException;

    void progressComplete();
}
