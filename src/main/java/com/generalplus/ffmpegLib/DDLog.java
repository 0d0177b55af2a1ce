package com.generalplus.ffmpegLib;

/**
 * Logging for the native player: the app's DDLog (tag "DDLog") under the name NativePlayer imports.
 */
public class DDLog extends com.ipotensic.baselib.utils.DDLog {
}
