/*
 * Runs DevicePlugin's landiPrintJson, landiPrintImage and landiPrintTemplate on a
 * Robolectric-built SDK_WebView and compares the printed paper line by line. paper swaps
 * System.out for a UTF-8 buffer while a job runs, restores it afterwards, and keeps only the
 * 'landi: ' lines, so printer output can be read as text; TemplatePrintRulesTest uses it too. call
 * builds a fresh activity for each call and idles the main looper inside the job, so output from
 * work posted to the main thread is captured as well.
 */
package com.example.H5PlusPlugin.landi;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.HBuilder.integrate.SDK_WebView;
import com.example.H5PlusPlugin.DevicePlugin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.DHInterface.IWebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Landi JSON receipts, images and template receipts, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class LandiJobsTest {

    /**
     * Unlike Runnable, a Job may throw checked exceptions such as the reflection errors from call.
     */
    public interface Job {
        void run() throws Exception;
    }

    /** The lines the Landi printer put on paper while job ran, right-trimmed. */
    public static List<String> paper(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // UTF-8 is used for both writing and reading, so the Chinese text in receipts compares
        // exactly.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            job.run();
        } finally {
            // finally restores stdout even when the job throws; the exception then propagates and
            // no lines are returned.
            System.setOut(out);
        }
        List<String> lines = new ArrayList<>();
        for (String line : bytes.toString("UTF-8").split("\n")) {
            if (line.startsWith("landi: ")) {
                // Strips the 7-character 'landi: ' prefix and any trailing whitespace. Other
                // output is ignored, and a blank paper line stays as "".
                lines.add(line.substring(7).replaceAll("\\s+$", ""));
            }
        }
        return lines;
    }

    private List<String> call(String method, Object... args) throws Exception {
        SDK_WebView activity = Robolectric.buildActivity(SDK_WebView.class).setup().get();
        return paper(() -> {
            // Each element of args becomes one JSON array element. A String stays a string, so the
            // JSON receipt text is passed unparsed.
            DevicePlugin.class.getMethod(method, IWebview.class, JSONArray.class)
                    .invoke(activity.getPlugin(), activity.getPageWebview(), new JSONArray(args));
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void jsonReceiptPrintsTitleColumnsAndQrCode() throws Exception {
        // Three rows: a title in the 16-point font, three text columns, and a QR code of NO.1001.
        String receipt = "[{'text':'My Shop','attrs':[{'type':'text','text':'My Shop','font':'SimSun;16'}]},"
                + "{'attrs':[{'type':'text','text':'Tea'},{'type':'text','text':'2'},{'type':'text','text':'9.90'}]},"
                + "{'text':'','attrs':[{'type':'UapBarCode','imageType':'UapqrcodeBarcodeType','code':'NO.1001'}]}]";
        assertEquals(List.of(
                "            My Shop",
                // 384 dots in three columns of 128: each text starts at its column, spaces are 8 dots
                "Tea           2              9.90",
                "[QR code 250 dots: NO.1001]",
                "",
                "[feed 2 lines]",
                "[cut]"), call("landiPrintJson", receipt, 1));
    }

    @Test
    public void imageIsScaledToThePaperAndPrintedInCopies() throws Exception {
        // At 768 wide, the bitmap is twice the 384-dot paper width, so it prints at 384x50 with
        // its aspect ratio kept.
        Bitmap bitmap = Bitmap.createBitmap(768, 100, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        List<String> lines = call("landiPrintImage", image, true, 2);
        // With 2 copies there are two runs of three lines: the image, a feed and a cut.
        assertEquals(6, lines.size());
        for (int i = 0; i < 6; i += 3) {
            assertTrue(lines.get(i), lines.get(i).startsWith("[image 384x50, "));
            assertEquals(List.of("[feed 4 lines]", "[cut]"), lines.subList(i + 1, i + 3));
        }
    }

    @Test
    public void templateReceiptFillsPlaceholdersFromTheData() throws Exception {
        // Within each band, the item further right is listed first, so the printed order comes
        // from the top-then-left sort and not from key order.
        String temp = "{'tempContent':{'Pages':{'0':{'Components':{"
                + "'0':{'ClientRectangle':'0,0,8,1','Components':{"
                + "'0':{'Font':'SimSun;16','Text':{'Value':'{Order.Shop}'},'ClientRectangle':'2.3,0,4,0.6'}}},"
                + "'1':{'ClientRectangle':'0,0,8,1','Components':{"
                + "'0':{'Font':'SimSun;9','Text':{'Value':'{Order.No}'},'ClientRectangle':'1.3,0,3,0.4'},"
                + "'1':{'Font':'SimSun;9','Text':{'Value':'No:'},'ClientRectangle':'0.3,0,1,0.4'}}},"
                + "'2':{'ClientRectangle':'0,0,8,1','Components':{"
                + "'0':{'Font':'SimSun;9','Text':{'Value':'{d.Goods.Qty}'},'ClientRectangle':'3.3,0,1,0.4'},"
                + "'1':{'Font':'SimSun;9','Text':{'Value':'{d.Goods.Name}'},'ClientRectangle':'0.3,0,3,0.4'}}}}}}}}";
        String source = "{'DataSources':{"
                + "'0':{'Alias':'Order','Name':'order','Columns':{'0':{'Alias':'No','Name':'orderNo'},'1':{'Alias':'Shop','Name':'shop'}}},"
                + "'1':{'Alias':'Goods','Name':'goods','Columns':{'0':{'Alias':'Name','Name':'name'},'1':{'Alias':'Qty','Name':'qty'}}}}}";
        // There is one order record, whose orderNo and shop fill the single values, and two goods
        // records, which give two table rows.
        String data = "{'order':[{'orderNo':'A001','shop':'SHOP'}],'goods':[{'name':'Tea','qty':'2'},{'name':'Milk','qty':'1'}]}";
        org.json.JSONObject arg = new org.json.JSONObject().put("data", data).put("dataSource", source).put("tempJson", temp);

        // items sorted by top then left; left 2.0 is 14 columns, 7 spaces at 2x2; each table row starts
        // a new line below the row before
        assertEquals(List.of(
                "       SHOP",
                "No:    A001",
                "Tea                 2",
                "",
                "Milk                1",
                "[feed 3 lines]",
                "[cut]"), call("landiPrintTemplate", arg));
    }
}
