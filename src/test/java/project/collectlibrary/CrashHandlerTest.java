/*
 * Checks one crash end to end under Robolectric. A thread dies, and the report callback gets a
 * "crash" message with the exception and its stack trace. The default handler that was in place
 * before CrashHandler still receives the same exception afterwards. The singleton and the
 * process-wide default handler are reset on both sides, so other tests see neither.
 */
package project.collectlibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An uncaught exception reaches the monitoring handler with its trace, then the handler before. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashReachesTheHandlerThenThePreviousOne() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> previous = new ArrayList<>();
        final List<String> reports = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
            // Clearing the singleton makes getInstance build a fresh handler now, after the
            // recording default above is in place to be handed on to.
            ReflectionHelpers.setStaticField(CrashHandler.class, "instance", null);
            CrashHandler.getInstance().setMessageHandlerInterface((object, type) -> reports.add(type + " " + object));

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("till drawer jammed");
            });
            crashing.start();
            // Uncaught-exception handlers run on the dying thread before it ends, so once join
            // returns, both handlers have finished.
            crashing.join();

            assertEquals(1, reports.size());
            assertTrue(reports.get(0), reports.get(0).startsWith("crash java.lang.IllegalStateException: till drawer jammed"));
            // The report carries the stack trace, whose frames include this test class.
            assertTrue(reports.get(0), reports.get(0).contains("CrashHandlerTest"));
            assertEquals("till drawer jammed", previous.get(0).getMessage());
        } finally {
            ReflectionHelpers.setStaticField(CrashHandler.class, "instance", null);
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
