/*
 * Checks the system-info channel. bindSystemInfo starts periodic device reports and forwards the
 * page's console messages, both as cb.events.execute('systeminfos', ...) scripts, and
 * unbindSystemInfo stops them. Here the scripts sent to the page appear as 'js: ' lines on
 * System.out, so setUp redirects stdout into printed and awaitPage polls that buffer. tearDown
 * stops the shared MemoryMonitor, then restores stdout and the process-wide uncaught-exception
 * handler.
 */
package com.example.H5PlusPlugin.auxiliary;

import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;

import com.HBuilder.integrate.SDK_WebView;
import com.tt.memorymonitorlib.MemoryMonitor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device monitoring bound from the page's plug-in, its reports and console messages back to the page. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    /**
     * The prefix of every script line sent to this event. The JSON argument follows it, and the
     * line ends with ')'.
     */
    private static final String EVENT = "js: javascript:cb.events.execute('systeminfos',";
    private final PrintStream stdout = System.out;
    /**
     * Captured when the instance is built, before any binding, so tearDown can put it back.
     */
    private final Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        // Autoflush is on, so each printed line lands in the buffer at once for awaitPage to see.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        MemoryMonitor.getInstance().stop();
        System.setOut(stdout);
        // the service made CrashHandler the process's handler
        Thread.setDefaultUncaughtExceptionHandler(crashes);
    }

    /** Idles the main looper until the page has been sent a script containing text after from, for at most tries * 0.1 s. */
    private String awaitPage(String text, int from, int tries) throws InterruptedException {
        // from is a character offset into the buffer. Each try sleeps 0.1 s and then idles the
        // main looper, so work posted by background threads gets to run.
        for (int i = 0; i < tries && !printed.toString().substring(from).contains(text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String out = printed.toString().substring(from);
        int at = out.indexOf(text);
        // Returns the whole script line holding text, from the last 'js: ' before the match to the
        // next newline, or "" if text never arrived. The matched line must be followed by a
        // newline for the end index.
        return at < 0 ? "" : out.substring(out.lastIndexOf("js: ", at), out.indexOf('\n', at));
    }

    @Test
    public void bindingSendsReportsAndConsoleMessagesUntilUnbound() throws Exception {
        SDK_WebView activity = Robolectric.buildActivity(SDK_WebView.class).setup().get();
        activity.getPlugin().bindSystemInfo(activity.getPageWebview(), new JSONArray("[\"cb1\"]"));
        shadowOf(Looper.getMainLooper()).idle();

        // The first report can take a while, so this waits up to 50 tries, about 5 s.
        String script = awaitPage("totalcputime", 0, 50);
        assertTrue(script, script.startsWith(EVENT) && script.endsWith(")"));
        // The argument is a JSON string literal whose content is the report, so JSONTokener
        // unquotes it first and JSONObject then parses the content.
        JSONObject report = new JSONObject((String) new JSONTokener(
                script.substring(EVENT.length(), script.length() - 1)).nextValue());
        assertEquals("android", report.getString("devicetype"));
        assertTrue(report.getLong("totalmemory") > 0);
        assertTrue(report.getLong("totalcputime") > 0);
        assertTrue(report.getInt("numcores") > 0);
        assertTrue(report.has("netspeed") && report.has("appcpu") && report.has("internalmemory"));

        shadowOf(activity.getPageWebview().obtainWebview()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page says hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG));
        // A console message is sent to the same event as a JSON string.
        assertEquals(EVENT + "\"page says hello\")", awaitPage("page says hello", 0, 50));

        activity.getPlugin().unbindSystemInfo(activity.getPageWebview(), new JSONArray("[\"cb1\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        // Starting at the current buffer length counts only output after the unbind. 15 quiet
        // tries mean nothing more was sent.
        assertEquals("", awaitPage(EVENT, printed.toString().length(), 15));
    }

    @Test
    public void consoleMessagesReachThePageAgainAfterARebind() throws Exception {
        SDK_WebView activity = Robolectric.buildActivity(SDK_WebView.class).setup().get();
        activity.getPlugin().bindSystemInfo(activity.getPageWebview(), new JSONArray("[\"a\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        // Unbind and rebind happen back to back under a different callback name, with no idle
        // between them.
        activity.getPlugin().unbindSystemInfo(activity.getPageWebview(), new JSONArray("[\"a\"]"));
        activity.getPlugin().bindSystemInfo(activity.getPageWebview(), new JSONArray("[\"b\"]"));
        shadowOf(Looper.getMainLooper()).idle();

        // The message holds %22, which must survive the WebView's percent-decoding.
        shadowOf(activity.getPageWebview().obtainWebview()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page says again %22", "page.js", 4, ConsoleMessage.MessageLevel.LOG));
        // a WebView decodes the percent sequences of a javascript: URL before it runs the script
        assertEquals(EVENT + "\"page says again \\u002522\")", Uri.decode(awaitPage("page says again", 0, 50)));
    }
}
