/*
 * Logcat wrappers that tag each message with the calling file, method and line, and log only while
 * the static debugEnabled flag is true.
 */
package com.norledor.base.utils;

import android.util.Log;

public class Logger {

    public static boolean debugEnabled = false;

    public static void debug(String msg) {
        // Index 0 of the new stack trace is this method, so index 1 is the caller; a call from
        // onCreate in MainActivity.java gives a tag like "MainActivity.java in onCreate at line:
        // 42". The trace is built even when logging is off.
        StackTraceElement lineInfo = new Throwable().getStackTrace()[1];
        if (debugEnabled) {
            Log.d(lineInfo.getFileName() + " in "
                    + lineInfo.getMethodName() + " at line: "
                    + lineInfo.getLineNumber(), msg);
        }
    }

    public static void info(String msg) {
        StackTraceElement lineInfo = new Throwable().getStackTrace()[1];
        if (debugEnabled) {
            Log.i(lineInfo.getFileName() + " in "
                    + lineInfo.getMethodName() + " at line: "
                    + lineInfo.getLineNumber(), msg);
        }
    }

    public static void error(String msg) {
        StackTraceElement lineInfo = new Throwable().getStackTrace()[1];
        if (debugEnabled) {
            Log.e(lineInfo.getFileName() + " in "
                    + lineInfo.getMethodName() + " at line: "
                    + lineInfo.getLineNumber(), msg);
        }
    }

    public static void trace(String msg) {
        StackTraceElement lineInfo = new Throwable().getStackTrace()[1];
        if (debugEnabled) {
            Log.v(lineInfo.getFileName() + " in "
                    + lineInfo.getMethodName() + " at line: "
                    + lineInfo.getLineNumber(), msg);
        }
    }
}
