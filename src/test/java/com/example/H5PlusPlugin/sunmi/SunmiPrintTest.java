/*
 * Robolectric tests that drive DevicePlugin's Sunmi and HTML printing methods reflectively through
 * a real SDK_WebView activity, as the page would. They read what reached the printer service from
 * standard-output lines prefixed "sunmi: ". Before each test, setUp clears the SunMIPrintService
 * and AidlUtil singletons, builds the activity and calls sunmiInit. Each test's first call
 * therefore starts its output with "init". The tests check text, image batching and flushing,
 * copies, HTML rendering, self-check, rebinding after the service is lost, and inputs that print
 * nothing.
 */
package com.example.H5PlusPlugin.sunmi;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.HBuilder.integrate.SDK_WebView;
import com.example.H5PlusPlugin.DevicePlugin;
import com.example.H5PlusPlugin.sunmi.utils.AidlUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dcloud.common.DHInterface.IWebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Sunmi printer and HTML receipts, as the page calls them; what reaches the printer service. */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrintTest {
    /**
     * The host activity; its plug-in and page web view are the target and first argument of every
     * call.
     */
    private SDK_WebView activity;

    @Before
    public void setUp() throws Exception {
        // Clears both static singletons so a binding made in an earlier test cannot carry into
        // this one.
        ReflectionHelpers.setStaticField(SunMIPrintService.class, "sunMIPrintService", null);
        ReflectionHelpers.setStaticField(AidlUtil.class, "aidlUtil", null);
        activity = Robolectric.buildActivity(SDK_WebView.class).setup().get();
        call("sunmiInit", "[]");
    }

    /** Runs the plug-in call, lets the main looper run, and gives the lines the printer put on paper. */
    private List<String> call(String method, Object... args) throws Exception {
        // System.out is swapped only for the call and is put back in the finally block, even when
        // invoke throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            // Every plug-in method has the signature (IWebview, JSONArray), so the test arguments
            // travel as one JSONArray, as from the page.
            DevicePlugin.class.getMethod(method, IWebview.class, JSONArray.class)
                    .invoke(activity.getPlugin(), activity.getPageWebview(), new JSONArray(Arrays.asList(args)));
            // Runs the work posted to the main looper during the call, so its printer lines are
            // captured before System.out is restored.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        List<String> lines = new ArrayList<>();
        for (String line : bytes.toString("UTF-8").split("\n")) {
            // Keeps only the printer's lines and drops the 7-character "sunmi: " prefix.
            if (line.startsWith("sunmi: ")) {
                lines.add(line.substring(7));
            }
        }
        return lines;
    }

    /**
     * A blank ARGB bitmap of the given size, as Base64 PNG with no line breaks, the form the image
     * methods take.
     */
    private static String png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void textTwoImageBatchAndSelfCheckReachThePrinter() throws Exception {
        assertEquals(Arrays.asList("init", "           ello", "feed 3", "cut"), call("sunmiPrintText", "hello"));
        String image = png(200, 100);
        // An image passed with false is only queued, so nothing but "init" appears. The next call
        // with true prints the queued image and its own, then feeds 3 lines and cuts.
        assertEquals(Collections.singletonList("init"), call("sunmiPrintImage", image, false));
        assertEquals(Arrays.asList("bitmap 200x100", "bitmap 200x100", "feed 3", "cut"), call("sunmiPrintImage", image, true));
        assertEquals(Collections.singletonList("self-check, service 4.0.0"), call("sunmiSelfCheck"));
    }

    @Test
    public void htmlReceiptPrintsAsABitmapOfTheAskedWidth() throws Exception {
        // Runs AsyncTasks inline, so the HTML render and its print finish within the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String html = "<h1>Shop</h1><p>Milk 1.20</p><p>Total 1.20</p>";
        List<String> paper = call("printHtml", html, 384, 100, "sunmi");
        assertEquals(4, paper.size());
        assertEquals(Arrays.asList("init", "feed 3", "cut"), Arrays.asList(paper.get(0), paper.get(2), paper.get(3)));
        // The bitmap must be exactly 384 wide. Its height depends on the rendered HTML, so only a
        // positive value is required.
        assertTrue(paper.get(1), paper.get(1).matches("bitmap 384x[1-9]\\d*"));
    }

    @Test
    public void batchIsFlushedAfterSixteenImagesAndNotPrintedTwice() throws Exception {
        List<String> paper = new ArrayList<>();
        // Fifteen queued images print nothing beyond "init".
        for (int i = 0; i < 15; i++) {
            paper.addAll(call("sunmiPrintImage", png(10, 10), false));
        }
        assertEquals(Collections.singletonList("init"), paper);
        // The sixteenth queued image flushes all sixteen with no feed or cut. The following call
        // with true prints only its own 20-wide image, so the flushed ones are not printed again.
        assertEquals(Collections.nCopies(16, "bitmap 10x10"), call("sunmiPrintImage", png(10, 10), false));
        assertEquals(Arrays.asList("bitmap 20x10", "feed 3", "cut"), call("sunmiPrintImage", png(20, 10), true));
    }

    @Test
    public void copiesPrintEachImageWithFeedAndCut() throws Exception {
        String image = png(100, 50);
        // With two copies, a queued image still prints nothing but a 3-line feed follows.
        assertEquals(Arrays.asList("init", "feed 3"), call("sunmiPrintImage", image, false, 2));
        List<String> copy = Arrays.asList("bitmap 100x50", "feed 3", "cut");
        List<String> expected = new ArrayList<>();
        // The queued image and the new one each print twice, each print followed by a feed and a
        // cut, giving four groups and then one more feed.
        for (int i = 0; i < 4; i++) {
            expected.addAll(copy);
        }
        expected.add("feed 3");
        assertEquals(expected, call("sunmiPrintImage", image, true, 2));
        assertEquals(Arrays.asList("init", "feed 3"), call("sunmiPrintImage", image, false, 1));
    }

    @Test
    public void callsAfterTheServiceIsLostOrUnboundBindItAgain() throws Exception {
        SunMIPrintService service = SunMIPrintService.getInstance();
        service.connService.onServiceDisconnected(null); // the service process died
        assertEquals(Collections.singletonList("init"), call("sunmiSelfCheck"));
        // An explicit unbind behaves like the lost service: the next call prints only "init".
        service.disconnectPrinterService(activity);
        assertEquals(Collections.singletonList("init"), call("sunmiPrintText", "hello"));
    }

    @Test
    public void wideImageIsScaledEmptyTextAndUndecodableImagePrintNothing() throws Exception {
        // A 960-by-600 image is halved to 480 by 300, keeping its aspect ratio.
        assertEquals(Arrays.asList("init", "bitmap 480x300", "feed 3", "cut"), call("sunmiPrintImage", png(960, 600), true));
        // Empty text and a string that is not Base64 produce no output at all, not even "init".
        assertEquals(Collections.emptyList(), call("sunmiPrintText", ""));
        assertEquals(Collections.emptyList(), call("sunmiPrintImage", "=%", true));
    }
}
