package com.ipotensic.baselib.exceptions;

/**
 * Thrown when the phone cannot record at the requested resolution.
 */
public class ResolutionNotSupportException extends Exception {

    public ResolutionNotSupportException() {
        super("resolution not support");
    }

    public ResolutionNotSupportException(String message) {
        super(message);
    }
}
