/*
 * A checked exception with only a message, adding no fields or behaviour.
 */
package com.talterio.exceptions;

/**
 * Reported when a bitmap operation is skipped because memory is low.
 */
public class BeLauncherLowMemory extends Exception {

    public BeLauncherLowMemory(String message) {
        super(message);
    }
}
