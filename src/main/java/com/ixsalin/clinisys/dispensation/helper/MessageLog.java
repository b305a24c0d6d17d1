package com.ixsalin.clinisys.dispensation.helper;

import android.util.Log;

import com.ixsalin.clinisys.dispensation.param.Config;

/**
 * Logcat lines tagged with the class and method that called, taken from the stack trace the
 * caller passes (new Exception().getStackTrace()).
 */
public class MessageLog {

    public static void CatchMessage(StackTraceElement[] stackTrace, Exception e) {
        // stackTrace[0] is the frame where the caller built its Exception, so the tag names the
        // caller. An empty array throws.
        Log.e(tag(stackTrace), stackTrace[0].getMethodName() + " : " + e, e);
    }

    public static void MessageDebug(StackTraceElement[] stackTrace, String message) {
        if (Config.IS_DEBUGGING) {
            Log.d(tag(stackTrace), stackTrace[0].getMethodName() + " : " + message);
        }
    }

    private static String tag(StackTraceElement[] stackTrace) {
        String className = stackTrace[0].getClassName();
        // lastIndexOf gives -1 for a class with no package, so the whole name is kept.
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
