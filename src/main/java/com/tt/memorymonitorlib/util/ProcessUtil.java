/*
 * Returns the id of the process this code runs in.
 */
package com.tt.memorymonitorlib.util;

import android.os.Process;

public class ProcessUtil {

    public static int getCurrentPid() {
        return Process.myPid();
    }
}
