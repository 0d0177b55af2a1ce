package com.ipotensic.baselib.exceptions;

/** No encoder colour format fits the frames to record. */
public class ColorFormatNotSupportException extends Exception {
}
