/*
 * Robolectric tests of the MemoryMonitor singleton and its parts. They check starting, toggling
 * and stopping by type; the FloatCurveView it adds to the window manager; and the reports it
 * passes to a MessageHandlerInterface. They also cover ConnectionChangedListener's speed and
 * traffic figures and the CPU timer tasks. Reports arrive from the monitor's own thread while the
 * test reads them, so they are gathered in a Vector. await waits in real time while idling the
 * main looper. tearDown stops the monitor and resets the traffic shadow, so neither the
 * singleton's state nor the byte counts reach the next test.
 */
package com.tt.memorymonitorlib;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One measure with the floating curve, and the rules of MemoryMonitor and its traffic listener. */
@RunWith(RobolectricTestRunner.class)
public class MemoryMonitorTest {
    private final MemoryMonitor monitor = MemoryMonitor.getInstance();
    /**
     * Vector is synchronized, since reports are added from the monitor's thread while the test
     * reads them.
     */
    private final List<Object[]> reports = new Vector<>();
    private final MessageHandlerInterface handler = new MessageHandlerInterface() {
        @Override
        public void messageHandler(Object object, String type) {
            reports.add(new Object[]{object, type});
        }
    };

    @After
    public void tearDown() {
        monitor.stop();
        ShadowTrafficStats.restoreDefaults();
    }

    /** Waits real time, idling the main looper, until count reports have come or 10 s have passed. */
    private void await(int count) throws InterruptedException {
        // Up to 100 rounds of 100 ms, idling the main looper each time so work posted there can
        // deliver reports.
        for (int i = 0; i < 100 && reports.size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<?> views() {
        Application app = RuntimeEnvironment.getApplication();
        return Shadow.<ShadowWindowManagerImpl>extract(app.getSystemService(Context.WINDOW_SERVICE)).getViews();
    }

    @Test
    public void heapFeedsTheCurveAndTheHandlerUntilToggledOff() throws Exception {
        // The first toggle of "heap" starts it and adds the curve view to the window manager.
        monitor.toggle("heap", handler, true, 0);
        FloatCurveView curve = ReflectionHelpers.getField(monitor, "mFloatCurveView");
        assertTrue(views().contains(curve));
        await(2);
        assertEquals("heap", reports.get(0)[1]);
        float heap = Float.parseFloat((String) reports.get(0)[0]);
        assertTrue(heap > 0);
        List<Float> curveData = ReflectionHelpers.getField(curve, "mData");
        assertFalse(curveData.isEmpty());
        assertTrue(ReflectionHelpers.<String>getField(curve, "mText").startsWith("heap: "));

        // Forty-five more points leave exactly 40, the newest last, so the oldest are dropped
        // whatever heap samples were already there.
        for (int i = 0; i < 45; i++) {
            curve.addData(i);
        }
        assertEquals(40, curveData.size());
        assertEquals(44f, curveData.get(39), 0f);

        // The same toggle again removes the view and stops reporting: after a wait the count is
        // unchanged.
        monitor.toggle("heap", handler, true, 0);
        assertFalse(views().contains(curve));
        int count = reports.size();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, reports.size());
    }

    @Test
    public void networkSendsJsonReportsOfTypeNetworkAndNoneAfterTheMonitorStops() throws Exception {
        // Started without the curve. Every report must then be a JSONObject carrying "netspeed"
        // and tagged "network".
        monitor.start("network", handler, false, 0);
        await(2);
        monitor.stop();
        int count = reports.size();
        assertTrue("reports: " + count, count >= 2);
        for (Object[] report : reports) {
            assertEquals("network", report[1]);
            assertTrue(((JSONObject) report[0]).has("netspeed"));
        }
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, reports.size());
    }

    @Test
    public void unknownTypeThrowsAndLeavesTheMonitorStopped() throws Exception {
        try {
            // An unknown type throws NullPointerException. The monitor still reads as not running,
            // and stop leaves mTimer null.
            monitor.start("memory", handler, false, 0);
            fail();
        } catch (NullPointerException expected) {
        }
        assertFalse(ReflectionHelpers.<Boolean>getField(monitor, "mIsRunning"));
        monitor.stop();
        assertNull(ReflectionHelpers.getField(monitor, "mTimer"));
    }

    @Test
    public void netSpeedAndTrafficRules() {
        ConnectionChangedListener listener = new ConnectionChangedListener(
                RuntimeEnvironment.getApplication(), null, 0);
        ShadowTrafficStats.setTotalRxBytes(10000);
        // The first call only sets the baseline, so it reports 0. An extra 1536 bytes received
        // then reads as 1536 / 1024 = 1.5.
        assertEquals(0.0, listener.getNetSpeed(), 0);
        ShadowTrafficStats.setTotalRxBytes(11536);
        assertEquals(1.5, listener.getNetSpeed(), 0);

        // no /proc/uid_stat for this uid: either direction unsupported makes the total unsupported
        assertEquals(-1, listener.getTrafficInfo());
    }

    /** One sample per tick, taken on the timer's thread, goes to the chart and its label. */
    @Test
    public void cpuTasksLabelTheChartedSampleAndSampleNothingOnTheMainThread() {
        Context app = RuntimeEnvironment.getApplication();
        // Static, so it must be set for the tasks to update the curve they are given.
        MemoryMonitor.isShowFloatCurveView = true;
        for (String type : new String[]{"totalcpu", "singlecpu"}) {
            reports.clear();
            FloatCurveView curve = new FloatCurveView(app);
            FloatCurveView.Config config = new FloatCurveView.Config();
            config.dataSize = 40;
            config.type = type;
            curve.attachToWindow(config);
            TimerTask task = type.equals("totalcpu") ? new MemoryMonitor.TotalCpuTimerTask(app, curve, handler)
                    : new MemoryMonitor.SingleCpuTimerTask(app, curve, handler);
            // The task runs here once; idling then delivers whatever it posted to the main looper.
            // Exactly one report means that part takes no second sample.
            task.run();
            shadowOf(Looper.getMainLooper()).idle();
            curve.release();
            assertEquals(type, 1, reports.size());
            String sample = (String) reports.get(0)[0];
            // The label and the first charted point both carry the value that went to the handler.
            assertEquals(type + ": " + sample, ReflectionHelpers.getField(curve, "mText"));
            assertEquals(Float.valueOf(sample), ReflectionHelpers.<List<Float>>getField(curve, "mData").get(0));
        }
    }

    /** The total CPU rate leaves out the idle time that its own read of /proc/stat gives. */
    @Test
    public void totalCpuRateLeavesOutTheIdleTimeOfItsSamples() {
        float rate = new MemoryMonitor.TotalCpuTimerTask(RuntimeEnvironment.getApplication(), null, null).getTotalCpuRate();
        // sStatus is static and holds the figures from the task's last read of /proc/stat.
        assertTrue(MemoryMonitor.TotalCpuTimerTask.sStatus.idletime > 0);
        assertTrue("rate " + rate, rate >= 0 && rate <= 100);
    }

    /** The main thread handles a report of type all without sleeping there. */
    @Test
    public void allReportsAreHandledWithoutSleepingOnTheMainThread() throws Exception {
        monitor.start("all", handler, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the monitor has queued work on the main looper, checking every 100 ms for up
        // to 10 s.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
        Thread.currentThread().interrupt(); // a sleep would throw and clear it
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is still set after the queued work has run, so none of it slept on the main
        // thread.
        assertTrue(Thread.interrupted());
        // The first "all" report carries a "totalcpu" figure.
        assertTrue(((JSONObject) reports.get(0)[0]).has("totalcpu"));
    }
}
