/*
 * A checked exception that carries only its message and adds no state.
 */
package com.talterio.exceptions;

/**
 * Reported when the page data is null where it must be loaded.
 */
public class BeLauncherDataIsNull extends Exception {

    public BeLauncherDataIsNull(String message) {
        super(message);
    }
}
