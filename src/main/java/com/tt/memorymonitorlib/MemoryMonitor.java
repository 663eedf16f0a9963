/*
 * Samples memory, CPU and network figures on a java.util.Timer every DURATION milliseconds and
 * passes each value, with a type name, to a MessageHandlerInterface, optionally also plotting it
 * on a floating FloatCurveView. The single shared monitor must be given an Application context by
 * init before start; start tears down any previous run, builds the task for the chosen type and
 * schedules it, and stop cancels the task, the timer and the view. The memory tasks share
 * MemoryTimerTask.run, the CPU tasks sample twice DURATION apart inside run, and the network and
 * "all" tasks start a TaskListener whose reports arrive as Handler messages. The static DURATION,
 * isShowFloatCurveView and jsonObject are shared by every task.
 */
package com.tt.memorymonitorlib;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tt.memorymonitorlib.util.MemoryUtil;
import com.tt.memorymonitorlib.util.ProcessUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import project.utils.Utils;

public class MemoryMonitor {
    /**
     * Period between runs in milliseconds, and also each CPU task's sleep between its two samples;
     * being static, init(context, duration) changes it for every later start.
     */
    public static long DURATION = 500L;
    /**
     * Read by the memory and CPU tasks on each run: while false they compute nothing, so their
     * handler receives no values at all.
     */
    public static boolean isShowFloatCurveView = false;
    /**
     * Last report built by ALLTimerTask's Handler, replaced on each report.
     */
    public static JSONObject jsonObject = null;
    /**
     * Set by start, cleared by stop; toggle picks its branch from it.
     */
    private boolean mIsRunning;
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private FloatCurveView mFloatCurveView;

    /**
     * The only instance comes from InstanceHolder.
     */
    private MemoryMonitor() {

    }

    /**
     * InstanceHolder is loaded, and the monitor created, on the first call here; the JVM's class
     * initialisation makes that happen once even across threads.
     */
    public static MemoryMonitor getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Only an Application instance passes; the context kept here is handed to every task and to
     * the view.
     */
    public void init(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("u must init with application context");
        }

        mContext = context;
    }

    /**
     * The check runs before DURATION is set, so a rejected context leaves the period unchanged.
     */
    public void init(Context context, long duration) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("u must init with application context");
        }

        DURATION = duration;
        mContext = context;
    }

    /**
     * type is matched case-sensitively against "pss", "heap", "totalcpu", "singlecpu", "network"
     * and "all"; pid is used only by "all", where 0 means the current process.
     */
    public void start(String type, MessageHandlerInterface messageHandlerInterface, boolean isShow,int pid) {
        if (mContext == null) {
            throw new IllegalStateException("init must be called");
        }
        isShowFloatCurveView = isShow;
        // Stopping first cancels any previous task and timer and releases the view, so at most one
        // task and one view exist at a time.
        stop();

        // stop has just nulled the view, so a new one is made exactly when isShow is true;
        // otherwise every task gets a null view.
        if (mFloatCurveView == null && isShow) {
            mFloatCurveView = new FloatCurveView(mContext);
            FloatCurveView.Config config = new FloatCurveView.Config();
            config.height = mContext.getResources().getDimensionPixelSize(R.dimen.mem_monitor_height);
            config.padding = mContext.getResources().getDimensionPixelSize(R.dimen.mem_monitor_padding);
            config.dataSize = 40;
            config.yPartCount = 8;
            config.type = type;
            mFloatCurveView.attachToWindow(config);
        }

        // stop also nulled mTimer, so a fresh Timer is created on each start.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // A type not listed leaves timerTask null, which Timer.scheduleAtFixedRate rejects with a
        // NullPointerException, leaving mIsRunning false.
        TimerTask timerTask = null;
        switch (type){
            case "pss":
                timerTask = new PssTimerTask(mContext, mFloatCurveView, messageHandlerInterface);
                break;
            case "heap":
                timerTask = new HeapTimerTask(mFloatCurveView, messageHandlerInterface);
                break;
            case "totalcpu":
                timerTask = new TotalCpuTimerTask(mContext, mFloatCurveView, messageHandlerInterface);
                break;
            case "singlecpu":
                timerTask = new SingleCpuTimerTask(mContext, mFloatCurveView, messageHandlerInterface);
                break;
            case "network":
                timerTask = new NetWordTimerTask(mContext, mFloatCurveView, messageHandlerInterface);
                break;
            case "all":
                timerTask = new ALLTimerTask(mContext, mFloatCurveView, messageHandlerInterface,pid);
                break;
        }

        mTimerTask = timerTask;
        // Delay 0 runs the task at once; the Timer has one thread, so a run that outlasts
        // DURATION, as the sleeping CPU tasks do, pushes the next runs back to back.
        mTimer.scheduleAtFixedRate(timerTask, 0, DURATION);
        mIsRunning = true;
    }

    public void stop() {
        // Timer.cancel() does not cancel its tasks, and the network tasks stop their own timer there.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        // Each field is nulled after release, so stop can be called repeatedly, as start does,
        // without touching a released object.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mFloatCurveView != null) {
            mFloatCurveView.release();
            mFloatCurveView = null;
        }

        mIsRunning = false;
    }

    /**
     * Restarting takes the arguments of this call, not those of the earlier start.
     */
    public void toggle(String type, MessageHandlerInterface messageHandlerInterface, boolean isShow,int pid) {
        if (mIsRunning) {
            stop();
        } else {
            start(type, messageHandlerInterface, isShow,pid);
        }
    }

    /**
     * Shared run for the sampling tasks: getValue is called on the Timer thread, the point is
     * added there, and only the text update is posted to the view's thread, which Android requires
     * for view changes.
     */
    public static abstract class MemoryTimerTask extends TimerTask {
        protected FloatCurveView mFloatCurveView;

        public MemoryTimerTask(FloatCurveView view) {
            mFloatCurveView = view;
        }

        @Override
        public void run() {
            if(MemoryMonitor.isShowFloatCurveView && mFloatCurveView != null){
                // final so the posted Runnable can capture the same value that was plotted.
                final float value = getValue();
                mFloatCurveView.addData(value);
                mFloatCurveView.post(new Runnable() {
                    @Override
                    public void run() {
                        mFloatCurveView.setText(value);
                    }
                });
            }
        }

        /**
         * Called once per run, on the Timer thread.
         */
        public abstract float getValue();
    }

    /**
     * Reports the Dalvik heap's allocated amount divided by 1024, for example 2048 becomes 2.0, to
     * the handler as a string before returning it for the curve.
     */
    public static class HeapTimerTask extends MemoryTimerTask {

        private MessageHandlerInterface messageHandlerInterface;

        public HeapTimerTask(FloatCurveView view, MessageHandlerInterface messageHandlerInterface) {
            super(view);
            this.messageHandlerInterface = messageHandlerInterface;
        }

        @Override
        public float getValue() {
            MemoryUtil.DalvikHeapMem heap = MemoryUtil.getAppDalvikHeapMem();
            float heapSize = heap.allocated / 1024f;
            if(messageHandlerInterface !=null){
                messageHandlerInterface.messageHandler(String.valueOf(heapSize),"heap");
            }
            return heapSize;
        }
    }

    /**
     * Looks up the current process id on each run and reports its total PSS divided by 1024, e.g.
     * 51200 becomes 50.0.
     */
    public static class PssTimerTask extends MemoryTimerTask {
        private Context mContext;
        private MessageHandlerInterface messageHandlerInterface;

        public PssTimerTask(Context context, FloatCurveView view, MessageHandlerInterface messageHandlerInterface) {
            super(view);
            mContext = context;
            this.messageHandlerInterface = messageHandlerInterface;
        }

        @Override
        public float getValue() {
            int pid = ProcessUtil.getCurrentPid();
            MemoryUtil.PssInfo pssInfo = MemoryUtil.getAppPssInfo(mContext, pid);
            if(messageHandlerInterface !=null){
                messageHandlerInterface.messageHandler(String.valueOf(pssInfo.totalPss / 1024f),"pss");
            }

            return pssInfo.totalPss / 1024f;
        }
    }

    /**
     * Extends TimerTask directly, so it keeps its own view field and its own run, which logs the
     * used memory percentage on every run even when nothing is shown.
     */
    public static class TotalCpuTimerTask extends TimerTask {
        /**
         * The seven time counters of the cpu line; getTotalTime sums them.
         */
        static class Status {
            public long usertime;    //user mode
            public long nicetime;     //low priority user mode
            public long systemtime;    //system mode
            public long idletime;
            public long iowaittime;    //io wait
            public long irqtime;
            public long softirqtime;

            public long getTotalTime() {
                return (usertime + nicetime + systemtime + idletime + iowaittime + irqtime + softirqtime);
            }
        }

        private Context context;
        private MessageHandlerInterface messageHandlerInterface;

        public TotalCpuTimerTask(Context context, FloatCurveView view, MessageHandlerInterface messageHandlerInterface) {
            this.context = context;
            mFloatCurveView = view;
            this.messageHandlerInterface = messageHandlerInterface;
        }

        protected FloatCurveView mFloatCurveView;

        /**
         * Static, so every instance of this task writes to the same object.
         */
        static Status sStatus = new Status();

        // Reads the cpu line of /proc/stat into sStatus, so the idle time is that of the total returned.
        private static long readStatus() {
            // Utils.readCpuStat must return at least seven values in the order user, nice, system,
            // idle, iowait, irq, softirq.
            long[] cpu = Utils.readCpuStat();
            sStatus.usertime = cpu[0];
            sStatus.nicetime = cpu[1];
            sStatus.systemtime = cpu[2];
            sStatus.idletime = cpu[3];
            sStatus.iowaittime = cpu[4];
            sStatus.irqtime = cpu[5];
            sStatus.softirqtime = cpu[6];
            return sStatus.getTotalTime();
        }

        // Samples the total CPU time twice, DURATION apart, and returns the used share in percent.
        public float getTotalCpuRate() {
            float totalCpuTime1 = readStatus();
            float totalUsedCpuTime1 = totalCpuTime1 - sStatus.idletime;

            try {
                // The sleep holds the Timer thread; an interrupt is printed and the second sample
                // is taken early.
                Thread.sleep(DURATION);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            float totalCpuTime2 = readStatus();
            float totalUsedCpuTime2 = totalCpuTime2 - sStatus.idletime;
            // Example: first total 1000 with idle 800 gives used 200; second total 1100 with idle
            // 850 gives used 250; 100 × 50 / 100 = 50.0. If the total did not advance, float
            // division gives NaN or infinity instead of throwing.
            float cpuRate = 100 * (totalUsedCpuTime2 - totalUsedCpuTime1) / (totalCpuTime2 - totalCpuTime1);
            if(messageHandlerInterface !=null){
                messageHandlerInterface.messageHandler(String.valueOf(cpuRate),"totalcpu");
            }

            return cpuRate;
        }

        @Override
        public void run() {
            Log.d("memory***********", ""+ Utils.getUsedPercentValue(context));
            if(MemoryMonitor.isShowFloatCurveView && mFloatCurveView != null){
                final float cpuRate = getTotalCpuRate();
                mFloatCurveView.addData(cpuRate);
                mFloatCurveView.post(new Runnable() {
                    @Override
                    public void run() {
                        mFloatCurveView.setText(cpuRate);
                    }
                });
            }

        }
    }

    /**
     * Measures this process's share of all CPU time over one DURATION; e.g. total time grows by
     * 200 while process time grows by 30, giving 15.0. Any exception from the sleep is ignored.
     */
    public static class SingleCpuTimerTask extends TimerTask {
        private Context context;
        private MessageHandlerInterface messageHandlerInterface;

        public SingleCpuTimerTask(Context context, FloatCurveView view, MessageHandlerInterface messageHandlerInterface) {
            this.context = context;
            mFloatCurveView = view;
            this.messageHandlerInterface = messageHandlerInterface;
        }

        protected FloatCurveView mFloatCurveView;

        public float getCurProcessCpuRate() {
            float totalCpuTime1 = Utils.getTotalCpuTime();
            float processCpuTime1 = Utils.getAppCpuTime();
            try {
                Thread.sleep(DURATION);
            } catch (Exception e) {
            }
            float totalCpuTime2 = Utils.getTotalCpuTime();
            float processCpuTime2 = Utils.getAppCpuTime();
            float cpuRate =100 * (processCpuTime2 - processCpuTime1) / (totalCpuTime2 - totalCpuTime1);
            if(messageHandlerInterface !=null){
                messageHandlerInterface.messageHandler(String.valueOf(cpuRate),"singlecpu");
            }

            return cpuRate;
        }

        @Override
        public void run() {
            Log.d("memory***********", ""+ Utils.getUsedPercentValue(context));
            if(MemoryMonitor.isShowFloatCurveView && mFloatCurveView != null){
                final float cpuRate = getCurProcessCpuRate();
                mFloatCurveView.addData(cpuRate);
                mFloatCurveView.post(new Runnable() {
                    @Override
                    public void run() {
                        mFloatCurveView.setText(cpuRate);
                    }
                });
            }
        }
    }

    /**
     * The one traffic listener of a network task: its own timer reports every DURATION. The task's
     * first run makes it and the task's cancel() stops it for good; both lock this, so a cancel()
     * during the first run still stops the listener that run makes.
     */
    static class TaskListener {
        /**
         * Made at most once; it stays set after cancel so the stopped listener is never replaced.
         */
        private ConnectionChangedListener trafficBean;
        /**
         * volatile because the Handlers read it without taking the lock.
         */
        volatile boolean cancelled;

        /**
         * Later timer runs find trafficBean set and return, so the schedule only serves to start
         * the listener once.
         */
        synchronized void start(Context context, Handler handler) {
            if (trafficBean == null && !cancelled) {
                trafficBean = new ConnectionChangedListener(context, handler, 0);
                trafficBean.startCalculateNetSpeed();
            }
        }

        synchronized void cancel(Handler handler) {
            cancelled = true;
            if (trafficBean != null) {
                trafficBean.stopCalculateNetSpeed();
            }
            // Drops reports already queued but not yet handled.
            handler.removeMessages(1);
        }
    }

    /**
     * Forwards traffic reports under the type "network"; the view argument is ignored, so nothing
     * is plotted.
     */
    public static class NetWordTimerTask extends TimerTask {
        private Context mContext;
        private MessageHandlerInterface messageHandlerInterface;
        private Message msg;
        private final TaskListener trafficListener = new TaskListener();

        public NetWordTimerTask(Context context, FloatCurveView view, MessageHandlerInterface messageHandlerInterface) {
            this.mContext = context;
            this.messageHandlerInterface = messageHandlerInterface;
        }

        /**
         * Handler's no-argument constructor binds to the Looper of the thread constructing the
         * task, the thread that called start, and throws if that thread has no Looper.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                NetWordTimerTask.this.msg = msg;
                // Only messages with what == 1 are forwarded, none after cancel(): the traffic
                // listener's timer may post one more. The listener receives the message's JSON
                // report.
                if (msg.what == 1 && !trafficListener.cancelled) {
                    if (messageHandlerInterface != null) {
                        messageHandlerInterface.messageHandler(msg.obj, "network");
                    }
                }
                super.handleMessage(msg);
            }
        };

        @Override
        public void run() {
            try {
                // If constructing the listener throws, trafficBean stays null and the next run
                // tries again.
                trafficListener.start(mContext, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean cancel() {
            // The listener is stopped before the task is cancelled; the return value is
            // TimerTask.cancel's.
            trafficListener.cancel(handler);
            return super.cancel();
        }
    }

    /**
     * Its own run replaces MemoryTimerTask.run, refreshing the CPU samples and starting the
     * traffic listener, whose reports the Handler turns into one JSON report.
     */
    public static class ALLTimerTask extends MemoryTimerTask {
        private Context mContext;
        private MessageHandlerInterface messageHandlerInterface;
        private Message msg;
        /**
         * Build.MODEL, read once at construction.
         */
        private String model = "";
        /**
         * 0 until getAppMemory resolves it to the current process id and keeps that.
         */
        private int pid= 0;
        private final TaskListener trafficListener = new TaskListener();
        /**
         * The latest CPU samples, taken by run() on the Timer thread and read by the Handler.
         */
        private volatile float appCpu, totalCpu;

        public ALLTimerTask(Context context, FloatCurveView view, MessageHandlerInterface messageHandlerInterface,int pid) {
            super(view);
            this.model = Build.MODEL;
            this.mContext = context;
            this.messageHandlerInterface = messageHandlerInterface;
            this.pid = pid;
        }

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ALLTimerTask.this.msg = msg;
                if (msg.what == 1 && !trafficListener.cancelled) {
                    if (messageHandlerInterface != null) {
                        // msg.obj must be the JSONObject the listener sent; it is extended in
                        // place and also kept in the static jsonObject.
                        jsonObject = (JSONObject) msg.obj;
                        try {
                            jsonObject.put("androidreleaseversion",Utils.currentRELEASEVersion());
                            jsonObject.put("androidsdkversion",Utils.currentSdkVersion());
                            jsonObject.put("manufacturer",Utils.currentMANUFACTURER());
                            jsonObject.put("cpuabi", Utils.cpuabi());
                            jsonObject.put("osarch", Utils.osarch());
                            jsonObject.put("osversion", Utils.osversion());
                            jsonObject.put("isrooted", Utils.isRooted());
                            jsonObject.put("numcores", Utils.getNumCores());
                            jsonObject.put("devicetype", "android");
                            jsonObject.put("model", model);
                            jsonObject.put("deviceid", Utils.getIMEI(mContext));
                            jsonObject.put("mac", Utils.getMacAddress());
                            jsonObject.put("totalmemory", Utils.getTotalMemory());
                            jsonObject.put("availablememory", Utils.getAvailableMemory(mContext));
                            jsonObject.put("pssmemory", Utils.getUsedPercentValue(mContext));
                            jsonObject.put("appmemory", getAppMemory());
                            // The CPU figures come from the last completed run, so the Handler's
                            // thread never sleeps to take them.
                            jsonObject.put("appcpu", appCpu);
                            jsonObject.put("totalcpu", totalCpu);
                            jsonObject.put("head", getHeap());
                            jsonObject.put("appcputime",Utils.getAppCpuTime());
                            jsonObject.put("totalcputime",Utils.getTotalCpuTime());
                            jsonObject.put("ip",Utils.getIPAddress(mContext));
                            jsonObject.put("internalmemory",Utils.getInternalMemorySize(mContext));
                            jsonObject.put("availableinternalmemory",Utils.getAvailableInternalMemorySize(mContext));
                            jsonObject.put("externalmemory",Utils.getExternalMemorySize(mContext));
                            jsonObject.put("availableexternalmemory",Utils.getAvailableExternalMemorySize(mContext));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The type name is "network" although the report carries every figure.
                        messageHandlerInterface.messageHandler(jsonObject, "network");
                        // Reports queued while this one was handled are stale.
                        removeMessages(1);
                    }
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Same heap figure as HeapTimerTask, but it is not sent to the handler.
         */
        public float getHeap() {
            MemoryUtil.DalvikHeapMem heap = MemoryUtil.getAppDalvikHeapMem();
            float heapSize = heap.allocated / 1024f;
            return heapSize;
        }

        /**
         * The pid given to start is used as is; 0 is replaced once by the current process id.
         */
        public float getAppMemory() {
            if(pid ==0){
                pid = ProcessUtil.getCurrentPid();
            }
            MemoryUtil.PssInfo pssInfo = MemoryUtil.getAppPssInfo(mContext, pid);
            return pssInfo.totalPss / 1024f;
        }

        /**
         * Samples the CPU over twice DURATION here, off the Handler's thread, before the traffic
         * listener's first report; later runs follow back to back and refresh the samples.
         */
        @Override
        public void run() {
            appCpu = Utils.getCurProcessCpuRate(DURATION);
            totalCpu = Utils.getTotalCpuRate(DURATION);
            try {
                trafficListener.start(mContext, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean cancel() {
            // As in NetWordTimerTask, a cancel during the first run still stops the listener that
            // run makes.
            trafficListener.cancel(handler);
            return super.cancel();
        }

        @Override
        public float getValue() {
            // Always the current process, unlike getAppMemory, which uses the pid field.
            int pid = ProcessUtil.getCurrentPid();
            MemoryUtil.PssInfo pssInfo = MemoryUtil.getAppPssInfo(mContext, pid);
            return pssInfo.totalPss / 1024f;
        }
    }

    private static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, i.e. by the first getInstance call.
         */
        private static MemoryMonitor sInstance = new MemoryMonitor();
    }
}
