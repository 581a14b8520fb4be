/*
 * Small working replacement for the Wintertree Sentry Spelling Checker Engine (com.wintertree.ssce),
 * written from this project's callers.
 */
package com.wintertree.ssce;

/**
 * Holds the licence key the program passes to the spelling engine. This replacement stores the key
 * as given and checks nothing with it.
 */
public class LicenseKey {
    private static int key;

    public static void setKey(int key) {
        LicenseKey.key = key;
    }
}
