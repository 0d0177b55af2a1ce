package com.ipotensic.baselib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormatUtil {
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**
     * 6..16 letters and digits, at least one of each.
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{6,16}$");

    private static long lastTimeMillis = 0;

    /**
     * Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05"; negative counts as 0.
     */
    public static String getFormatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Current time as "yyyyMMdd_HHmmss_SSS", usable as a file name. Each call returns a
     * different value: a call within the same millisecond as the last one moves on by 1 ms.
     */
    public static synchronized String formatCurTime() {
        long now = System.currentTimeMillis();
        if (now <= lastTimeMillis) {
            now = lastTimeMillis + 1;
        }
        lastTimeMillis = now;
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * The password rule shared by the account screens and the account server.
     */
    public static boolean isTruePassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
