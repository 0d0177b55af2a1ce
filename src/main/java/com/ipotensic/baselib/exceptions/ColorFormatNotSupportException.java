package com.ipotensic.baselib.exceptions;

/**
 * Thrown when no encoder colour format fits the frames to record.
 */
public class ColorFormatNotSupportException extends Exception {

    public ColorFormatNotSupportException() {
        super("color format not support");
    }

    public ColorFormatNotSupportException(String message) {
        super(message);
    }
}
