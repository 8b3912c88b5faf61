/*
 * Tags an IOException by adding an instance of this class to its suppressed list, and tests for
 * the tag by scanning that list. The tag carries no data and only marks the exception.
 */
package com.calnotro.tessar.exception;

import java.io.IOException;

/**
 * Marker attached as a suppressed exception to an IOException that RecordHttpSession has already
 * recorded, so RecordHttpConnectFail does not record it again.
 */
public class ReadOrWriteSuppressed extends Exception {

    public static void addSuppressed(IOException e) {
        // Each call adds one more marker, and haveRWSuppressed needs only one to return true.
        e.addSuppressed(new ReadOrWriteSuppressed());
    }

    public static boolean haveRWSuppressed(IOException e) {
        for (Throwable suppressed : e.getSuppressed()) {
            if (suppressed instanceof ReadOrWriteSuppressed) {
                return true;
            }
        }
        return false;
    }
}
