/*
 * Robolectric tests that pin the rules behind the Landi JSON receipt. They cover how LandiUtil
 * measures character widths, splits text and lays out columns, and when it accepts receipt data;
 * and how PrintJsonTool turns JSON rows, copies, font sizes, bar codes and images into printer
 * output. Output is checked through LandiJobsTest.paper, which runs a job and returns the lines
 * put on paper, with markers such as "[feed 2 lines]" and "[cut]". JUnit builds a fresh instance
 * for each test, so the util, context and presenter fields start new in each one.
 */
package com.example.H5PlusPlugin.landi;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.landicorp.android.eptapi.device.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.ralledor.national.deviceapisample.presenter.impl.PrinterPresenterImpl;

import static com.example.H5PlusPlugin.landi.LandiJobsTest.paper;
import static com.example.H5PlusPlugin.landi.LandiUtil.ReceiptTextFormat.FONT_LARGE;
import static com.example.H5PlusPlugin.landi.LandiUtil.ReceiptTextFormat.FONT_NORMAL;
import static com.example.H5PlusPlugin.landi.LandiUtil.ReceiptTextFormat.FONT_SMALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the Landi JSON receipt rests on: LandiUtil's widths and columns, PrintJsonTool's rows. */
@RunWith(RobolectricTestRunner.class)
public class LandiRulesTest {
    /**
     * Stateless from the tests' view: the same instance measures, splits, lays out and validates
     * within a test.
     */
    private final LandiUtil util = new LandiUtil();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The one presenter passed both to checkReceiptDataValidity and to every PrintJsonTool built
     * here.
     */
    private final PrinterPresenterImpl presenter = new PrinterPresenterImpl(context);

    /**
     * A receipt line whose columns are the given texts, all in the small font, where an ASCII
     * character measures 8 dots and a Chinese one 16.
     */
    private static LandiUtil.ReceiptTextFormat line(String... texts) {
        return new LandiUtil.ReceiptTextFormat(List.of(texts), FONT_SMALL, FONT_SMALL);
    }

    /**
     * Strips the padding that column layout adds around a JSON row's text, so the assertions
     * compare only the text and the markers.
     */
    private static List<String> trimmed(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(line.trim());
        }
        return result;
    }

    @Test
    public void chineseCharactersAndFullWidthPunctuationTakeTheChineseWidth() {
        // At normal size an ASCII character is 12 dots and a Chinese one 24, so "ab中" is 12 + 12 +
        // 24 = 48. At large size the Chinese character is 32 and the ASCII one 16.
        assertEquals(12 + 12 + 24, util.calcTextWidth("ab中", FONT_NORMAL, FONT_NORMAL));
        assertEquals(32 + 16, util.calcTextWidth("表a", FONT_LARGE, FONT_LARGE));
        // full-width comma, ideographic full stop, quotation mark, full-width yen: Chinese width;
        // ASCII comma, Latin-1 yen and half-width katakana: ASCII width
        assertEquals(4 * 16 + 3 * 8, util.calcTextWidth("，。“￥,¥ｱ", FONT_SMALL, FONT_SMALL));
        // The empty string measures 0 rather than failing.
        assertEquals(0, util.calcTextWidth("", FONT_NORMAL, FONT_NORMAL));
    }

    @Test
    public void textWiderThanTheRestOfTheLineIsSplitAndEachPartStartsAtItsColumn() throws Exception {
        // a split line takes the characters that fit in the width
        assertEquals(List.of("abcdefgh", "ijk"), util.getSplitTexts("abcdefghijk", 100, FONT_NORMAL, FONT_NORMAL));
        // In a width of 100 at normal size, eight ASCII characters take 96 dots and a ninth would
        // make 108. Four Chinese characters take 96 and a fifth would make 120, so the split falls
        // after "h" and after "四".
        assertEquals(List.of("一二三四", "五六"), util.getSplitTexts("一二三四五六", 100, FONT_NORMAL, FONT_NORMAL));

        // Three 128-dot columns in the small font are 16 characters each, 48 to the line. The
        // middle text starts at 128 and may use the 256 dots left, which is 32 characters ("a" to
        // "5"). Its rest, "6789ABCD" (64 dots), goes on the next line indented 16, and "1" still
        // starts at its own column, character 32.
        List<String> lines = paper(() -> util.printReceipt(
                List.of(line("T", "abcdefghijklmnopqrstuvwxyz0123456789ABCD", "1")),
                new int[]{128, 128, 128}, Printer.getInstance()));
        assertEquals(List.of(
                "T               abcdefghijklmnopqrstuvwxyz012345",
                "                6789ABCD        1"), lines);
        // a last part wider than its column ends the line; the next column starts on a new one
        assertEquals(List.of(
                "T               abcdefghijklmnopqrstuvwxyz012345",
                "                6789ABCDEFGHIJKLMNOP",
                "                                1"), paper(() -> util.printReceipt(
                List.of(line("T", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOP", "1")),
                new int[]{128, 128, 128}, Printer.getInstance())));
    }

    @Test
    public void receiptDataIsValidOnlyWithPositiveColumnsThatFitAndOneTextEach() {
        // Three 128-dot columns add up to 384, which is accepted. The 200 + 185 = 385 further down
        // is refused.
        int[] three = {128, 128, 128};
        assertTrue(util.checkReceiptDataValidity(List.of(line("a", "b", "c")), three, presenter));
        // Null or empty lines, and null or empty widths, are each invalid on their own.
        assertFalse(util.checkReceiptDataValidity(null, three, presenter));
        assertFalse(util.checkReceiptDataValidity(Collections.emptyList(), three, presenter));
        assertFalse(util.checkReceiptDataValidity(List.of(line("a")), null, presenter));
        assertFalse(util.checkReceiptDataValidity(List.of(line("a")), new int[0], presenter));
        // A zero-width column is refused even though the total, 100, fits.
        assertFalse(util.checkReceiptDataValidity(List.of(line("a", "b")), new int[]{100, 0}, presenter));
        assertFalse(util.checkReceiptDataValidity(List.of(line("a", "b")), new int[]{200, 185}, presenter));
        // Each line must have exactly one text per width: a second line with two texts against
        // three widths fails the whole list.
        assertFalse(util.checkReceiptDataValidity(List.of(line("a", "b", "c"), line("a", "b")), three, presenter));
    }

    @Test
    public void jsonRowsArePrintedAcrossPagesOfSixtyWithOneFeedAndCutAtTheEnd() throws Exception {
        com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
        List<String> expected = new ArrayList<>();
        // 130 rows cross the page boundaries at 60 and 120, yet the expected output shows no feed
        // or cut between pages. There is one "[feed 2 lines]" and one "[cut]" after row 129.
        for (int i = 0; i < 130; i++) {
            JSONObject title = new JSONObject();
            title.put("text", "row" + i);
            rows.add(new JSONObject().fluentPut("text", "row" + i).fluentPut("attrs", List.of(title)));
            expected.add("row" + i);
        }
        expected.add("[feed 2 lines]");
        expected.add("[cut]");
        assertEquals(expected, trimmed(paper(() -> new PrintJsonTool(presenter, context).printJson(rows.toJSONString(), 1))));

        // With two copies of a two-row job, each copy ends with its own feed and cut.
        List<String> receipt = List.of("row0", "row1", "[feed 2 lines]", "[cut]");
        List<String> twice = new ArrayList<>(receipt);
        twice.addAll(receipt);
        String two = rows.subList(0, 2).toString();
        assertEquals(twice, trimmed(paper(() -> new PrintJsonTool(presenter, context).printJson(two, 2))));
        // two copies of every page, and a second job on the same tool pages and counts copies anew
        PrintJsonTool tool = new PrintJsonTool(presenter, context);
        List<String> copies = new ArrayList<>(expected);
        copies.addAll(expected);
        // Running the same tool twice gives identical output, so no page or copy count carries
        // over from the first job.
        for (int job = 0; job < 2; job++) {
            assertEquals(copies, trimmed(paper(() -> tool.printJson(rows.toJSONString(), 2))));
        }
        // An empty string and an empty array put nothing on paper, not even the closing feed and
        // cut.
        assertEquals(List.of(), paper(() -> new PrintJsonTool(presenter, context).printJson("", 1)));
        assertEquals(List.of(), paper(() -> new PrintJsonTool(presenter, context).printJson("[]", 1)));
    }

    @Test
    public void fontSizesSetTheCharacterWidthsOfTitles() {
        PrintJsonTool tool = new PrintJsonTool(presenter, context);
        // above 24 is the largest: 24-dot characters at double scale; a size that is no number counts as 10
        assertEquals("DOT24x12 SC2x2", font(tool, "30"));
        // A non-numeric size is taken as 10, which selects 16-by-8-dot characters at single scale.
        assertEquals("DOT16x8 SC1x1", font(tool, "big"));
    }

    /**
     * Reads Printer.Format's private ascSize and ascScale fields reflectively and joins them as
     * "size scale".
     */
    private static String font(PrintJsonTool tool, String size) {
        Printer.Format format = new Printer.Format();
        tool.setFont(format, size);
        return ReflectionHelpers.getField(format, "ascSize") + " " + ReflectionHelpers.getField(format, "ascScale");
    }

    @Test
    public void barCodeTypeIsTakenFromTheImageTypeAndCodesPrintBeforeTheirRow() throws Exception {
        PrintJsonTool tool = new PrintJsonTool(presenter, context);
        List<String> calls = new ArrayList<>();
        StringBuffer text = new StringBuffer();
        // Each child goes to printTText with a shared text buffer and a callback that records each
        // bar code as type:code. The two recorded types are the image types with "Uap" and
        // "BarcodeType" removed. The "UapShort" type and a QR code with no code record nothing.
        for (String json : new String[]{
                "{type:'UapBarCode',imageType:'UapqrcodeBarcodeType',code:'Q1'}",
                "{type:'UapBarCode',imageType:'Uapcode128BarcodeType',code:'B2'}",
                "{type:'UapBarCode',imageType:'UapShort',code:'X'}",
                "{type:'UapBarCode',imageType:'UapqrcodeBarcodeType'}",
                "{type:'image',text:'I'}",
                "{type:'TEXT',text:'t1'}",
                "{text:'t2'}"}) {
            tool.printTText(JSONObject.parseObject(json), text, (type, code) -> calls.add(type + ":" + code));
        }
        assertEquals(List.of("qrcode:Q1", "code128:B2"), calls);
        // The image child adds no text. The upper-case "TEXT" child and the child with no type
        // both append, in order.
        assertEquals("t1t2", text.toString());

        // The bar code in the middle of the row prints on its own before the row's text. "Pay" and
        // "5.00" are then laid out as the row's only two columns.
        String row = "[{attrs:[{type:'text',text:'Pay'},"
                + "{type:'UapBarCode',imageType:'Uapcode128BarcodeType',code:'6901'},{type:'text',text:'5.00'}]}]";
        assertEquals(List.of("[bar code: 6901]", "Pay           5.00", "[feed 2 lines]", "[cut]"),
                paper(() -> tool.printJson(row, 1)));
        // a child with no type is a column of text
        assertEquals(List.of("Tea                   2", "[feed 2 lines]", "[cut]"),
                paper(() -> tool.printJson("[{attrs:[{text:'Tea'},{text:'2'}]}]", 1)));
    }

    @Test
    public void imagesAddedToAJobOfTwoCopiesPrintInBoth() throws Exception {
        PrintJsonTool tool = new PrintJsonTool(presenter, context);
        // This bitmap is passed without the end flag and must still be drawable when the second
        // copy prints, as the check inside the job shows.
        Bitmap image = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        List<String> lines = paper(() -> {
            // The step call with 2 sets the job to two copies. The plain calls add to it, and the
            // call with true ends it. Every bitmap is blank, hence 0 black dots.
            tool.printStepImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), false, 2);
            tool.printImage(image, false);
            assertFalse(image.isRecycled()); // the second copy draws it again
            tool.printImage(Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888), true);
        });
        List<String> twice = new ArrayList<>();
        // The whole job, all three images and the closing feed and cut, appears once per copy.
        for (int copy = 0; copy < 2; copy++) {
            twice.addAll(List.of("[image 40x20, 0 black dots]", "[image 60x20, 0 black dots]",
                    "[image 80x20, 0 black dots]", "[feed 2 lines]", "[cut]"));
        }
        assertEquals(twice, lines);
    }
}
