/*
 * Provides a static i(tag, msg) whose body is empty, so calls to it produce no output.
 */
package com.dranetec.android.everform.util;

public final class LogUtils {
    
    private LogUtils() { }
    
    public static void i(String tag, String msg) {
    }
}
