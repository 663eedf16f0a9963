package com.tt.memorymonitorlib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

/**
 * Memory of this app, in KB: the runtime's heap and a process's proportional set size.
 */
public class MemoryUtil {

    public static class DalvikHeapMem {
        public long allocated;
    }

    public static class PssInfo {
        public int totalPss;
    }

    public static DalvikHeapMem getAppDalvikHeapMem() {
        Runtime runtime = Runtime.getRuntime();
        DalvikHeapMem heap = new DalvikHeapMem();
        heap.allocated = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        return heap;
    }

    public static PssInfo getAppPssInfo(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(new int[]{pid});
        PssInfo pssInfo = new PssInfo();
        // with no answer from the activity manager (as under a test runtime) the size stays 0
        if (memoryInfos != null && memoryInfos.length > 0) {
            pssInfo.totalPss = memoryInfos[0].getTotalPss();
        }
        return pssInfo;
    }
}
