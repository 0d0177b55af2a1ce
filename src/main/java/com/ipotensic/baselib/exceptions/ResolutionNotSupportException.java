package com.ipotensic.baselib.exceptions;

/** The phone cannot record at the requested resolution. */
public class ResolutionNotSupportException extends Exception {
}
