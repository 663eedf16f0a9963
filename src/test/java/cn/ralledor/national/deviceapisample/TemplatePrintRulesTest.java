/*
 * Checks the rules PrintUtils and PrinterPresenterImpl follow when they turn a JSON receipt
 * template and its data into printed lines. The text and band helpers build the template strings.
 * print wraps the bands in a one-page template and sends it, with the shared SOURCE description,
 * through presenter.init, addText and startPrint. LandiJobsTest.paper captures the lines the
 * printer wrote. Some tests call PrintUtils.resolveTemp and getRealData directly, to check layout
 * order and placeholder values before anything is printed.
 */
package cn.ralledor.national.deviceapisample;

import cn.ralledor.national.deviceapisample.presenter.impl.PrinterPresenterImpl;
import cn.ralledor.national.deviceapisample.util.PrintUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.example.H5PlusPlugin.landi.LandiJobsTest.paper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the Landi template receipt rests on: PrintUtils' layout and data, PrinterImpl's text. */
@RunWith(RobolectricTestRunner.class)
public class TemplatePrintRulesTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own
     * presenter.
     */
    private final PrinterPresenterImpl presenter = new PrinterPresenterImpl(RuntimeEnvironment.getApplication());

    /**
     * The rectangle is left,top,width,height; the first test's results show which is which, since
     * "2.3,0,1,1" comes back as left 2.0, top 0, width 1. The value is wrapped in single quotes,
     * so it must not contain one.
     */
    private static String text(String value, String rectangle) {
        return "{Font:'SimSun;9',Text:{Value:'" + value + "'},ClientRectangle:'" + rectangle + "'}";
    }

    /** A band one unit high at key n of its page, holding the given items. */
    private static String band(int n, String... items) {
        // Every band is 8 wide and 1 high, so a band adds exactly 1 to the tops of everything laid
        // out after it.
        StringBuilder band = new StringBuilder("'" + n + "':{ClientRectangle:'0,0,8,1',Components:{");
        for (int i = 0; i < items.length; i++) {
            // Item keys are '0', '1' and so on, in argument order, separated by commas.
            band.append(i > 0 ? "," : "").append("'").append(i).append("':").append(items[i]);
        }
        return band.append("}}").toString();
    }

    /** The Landi paper for a one-page template of the given bands over data. */
    private List<String> print(String bands, String data) throws Exception {
        // Only page '0' is filled, in the tempContent.Pages shape that addText reads from
        // tempJson.
        String temp = "{tempContent:{Pages:{'0':{Components:{" + bands + "}}}}}";
        // init has to run before addText, because addText returns false before init. startPrint
        // then puts the queued job on paper.
        return paper(() -> {
            presenter.init();
            presenter.addText(new JSONObject().put("data", data).put("dataSource", SOURCE).put("tempJson", temp));
            presenter.startPrint();
        });
    }

    /**
     * Placeholders use the aliases (Order.No, Goods.Qty), and the data uses the names (order,
     * orderNo). Order has columns No and Memo; Goods has columns Name and Qty.
     */
    private static final String SOURCE = "{DataSources:{"
            + "'0':{Alias:'Order',Name:'order',Columns:{'0':{Alias:'No',Name:'orderNo'},'1':{Alias:'Memo',Name:'memo'}}},"
            + "'1':{Alias:'Goods',Name:'goods',Columns:{'0':{Alias:'Name',Name:'name'},'1':{Alias:'Qty',Name:'qty'}}}}}";

    @Test
    public void templateItemsAreOrderedByTopThenLeftBelowTheBandsBefore() throws Exception {
        // Band '0' is 1.5 high and holds B, C and A out of order. E sits directly on the page, not
        // in a band. Band '2' holds D, whose width is 1.234.
        JSONObject temp = new JSONObject("{tempContent:{Pages:{'0':{Components:{"
                + "'0':{ClientRectangle:'0,0,8,1.5',Components:{'0':" + text("B", "2.3,0,1,1") + ",'1':"
                + text("C", "0.3,0.5,1,1") + ",'2':" + text("A", "0.8,0,1,1") + "}},"
                + "'1':" + text("E", "0.3,0.2,1,1") + ","
                + "'2':{ClientRectangle:'0,0,8,1',Components:{'0':" + text("D", "0.3,0,1.234,1") + "}}}}}}}");
        List<String> order = new ArrayList<>();
        // Worked through: B's left of 2.3 becomes 2.0. D gets top 1.5 from band '0' above it, and
        // its width comes back rounded to 1.23. E's own top of 0.2 plus 1.5 gives 1.7, so E sorts
        // after D.
        for (JSONObject item : PrintUtils.resolveTemp(temp, 1)) {
            order.add(item.getString("text") + "@" + item.getDouble("top") + "," + item.getDouble("left") + "," + item.getDouble("width"));
        }
        // lowered by the heights of the bands before them, left 0.3 less, sorted by top then left
        assertEquals(List.of("A@0.0,0.5,1.0", "B@0.0,2.0,1.0", "C@0.5,0.0,1.0", "D@1.5,0.0,1.23", "E@1.7,0.0,1.0"), order);

        // each page once, below the pages before it
        String at = "0.3,0,1,1";
        // Page '0' holds bands 0 and 1, and page '1' holds band 0. resolveTemp is given 2 here,
        // matching the two pages.
        temp = new JSONObject("{tempContent:{Pages:{'0':{Components:{" + band(0, text("A", at)) + "," + band(1, text("B", at))
                + "}},'1':{Components:{" + band(0, text("C", at)) + "}}}}}");
        order.clear();
        for (JSONObject item : PrintUtils.resolveTemp(temp, 2)) {
            order.add(item.getString("text") + "@" + item.getDouble("top"));
        }
        // C's top of 2.0 is the total height of page '0''s two bands.
        assertEquals(List.of("A@0.0", "B@1.0", "C@2.0"), order);
    }

    @Test
    public void placeholdersTakeSingleValuesFromTheFirstRecordAndTableRowsFromEveryRecord() throws Exception {
        ArrayList<JSONObject> temp = new ArrayList<>();
        // There is a literal, two Order placeholders, one for the alias Shop that SOURCE lacks,
        // and two table placeholders in the d.Goods form.
        for (String value : new String[]{"No:", "{Order.No}", "{Order.Memo}", "{Shop.Name}", "{d.Goods.Name}", "{d.Goods.Qty}"}) {
            temp.add(new JSONObject().put("text", value));
        }
        JSONObject data = new JSONObject("{order:[{orderNo:'A1'},{orderNo:'A2'}],goods:[{name:'Tea',qty:'2'},{name:'Milk'}]}");
        // The literal and the unknown Shop give no entry. Each single value becomes a
        // name/column/value object taken from the first order only. The two d.Goods placeholders
        // merge into one array with a row per goods record. A field the record lacks, such as memo
        // or Milk's qty, gives an empty value.
        JSONArray real = PrintUtils.getRealData(temp, new JSONObject(SOURCE), data);
        assertEquals("[{\"name\":\"No\",\"column\":\"orderNo\",\"value\":\"A1\"},"
                + "{\"name\":\"Memo\",\"column\":\"memo\",\"value\":\"\"},"
                + "[[{\"name\":\"Name\",\"column\":\"name\",\"value\":\"Tea\"},{\"name\":\"Qty\",\"column\":\"qty\",\"value\":\"2\"}],"
                + "[{\"name\":\"Name\",\"column\":\"name\",\"value\":\"Milk\"},{\"name\":\"Qty\",\"column\":\"qty\",\"value\":\"\"}]]]",
                real.toString());
        // checkNull returns this result unchanged, empty strings included.
        assertEquals(real.toString(), PrintUtils.checkNull(real).toString());

        // a data source missing or with no records: single values and one table row of blanks
        for (String none : new String[]{"{}", "{order:[],goods:[]}"}) {
            for (JSONObject item : temp) {
                // The isReso key is removed, so each call starts from the same unmarked items as
                // the first call did.
                item.remove("isReso");
            }
            real = PrintUtils.getRealData(temp, new JSONObject(SOURCE), new JSONObject(none));
            // With no records, or no data key at all, a single value becomes one space rather than
            // an empty string, and the table gets one row of blanks.
            assertEquals(" ", real.getJSONObject(0).getString("value"));
            assertEquals(1, real.getJSONArray(2).length());
            assertEquals(" ", real.getJSONArray(2).getJSONArray(0).getJSONObject(1).getString("value"));
        }
    }

    @Test
    public void singleValuesOnALowerRowStartALineAndLongOnesWrapBelowThemselves() throws Exception {
        // The value sits on band 1, a lower row, so it starts its own line. Its left of 1.3
        // becomes 1.0, which is 7 columns, so the line begins with 7 spaces.
        assertEquals(List.of("No:", "       A1"), print(band(0, text("No:", "0.3,0,1,0.4")) + ","
                + band(1, text("{Order.No}", "1.3,0,3,0.4")), "{order:[{orderNo:'A1'}]}"));
        // 16 columns in a 7-column item: what fits, then the rest at its left before the next row
        assertEquals(List.of("Memo:  中文中", "       文中文", "       中文", "A1"),
                print(band(0, text("Memo:", "0.3,0,1,0.4"), text("{Order.Memo}", "1.3,0,1,0.4")) + ","
                        + band(1, text("{Order.No}", "0.3,0,3,0.4")), "{order:[{orderNo:'A1',memo:'中文中文中文中文'}]}"));
    }

    @Test
    public void aLongDetailValueWrapsInItsColumnBeforeTheFieldBelowIt() throws Exception {
        // The Name item is 1 wide, which is 7 columns. 'abcdefg' fills the first line. Each
        // Chinese character takes two columns, so three fit on the next line and the last two go
        // on the line after. Only then does Qty, at top 0.5, follow.
        assertEquals(List.of("Goods", "abcdefg", "中文中", "文中", "2"), print(band(0, text("Goods", "0.3,0,1,0.4")) + ","
                + band(1, text("{d.Goods.Name}", "0.3,0,1,0.4"), text("{d.Goods.Qty}", "0.3,0.5,1,0.4")),
                "{goods:[{name:'abcdefg中文中文中',qty:'2'}]}"));
    }

    @Test
    public void aLiteralInAnotherFontOnTheLineIsPaddedOnceInThatFont() throws Exception {
        // "No:" ends at column 10; 5 double-width spaces reach column 20, where 6 double-width letters fit
        assertEquals(List.of("       No:     Thank", "you"), print(band(0, text("No:", "1.3,0,1,0.4"),
                text("Thank you", "3.3,0,4,0.6").replace(";9", ";16")), "{}"));
    }

    @Test
    public void textKeepsLettersDigitsChineseAndTheListedSymbolsOnly() throws Exception {
        // Before init, addText accepts nothing and returns false.
        assertFalse(presenter.addText("not ready"));
        List<String> lines = paper(() -> {
            presenter.init();
            presenter.addText("Total: 12.5元, <ok> (￥3，！)、#1");
            presenter.startPrint();
        });
        // The ASCII comma, the angle brackets, the parentheses and '、' are dropped. The colon,
        // period, spaces, '#', '￥' and the full-width '，' and '！' are kept.
        assertEquals(List.of("Total: 12.5元 ok ￥3，！#1"), lines);
    }

    @Test
    public void aBadTemplateStopsTheJobAndDropsItsSteps() throws Exception {
        // The template has no tempContent, so the job stops at the first startPrint. The cut
        // queued after it and the second startPrint add no further lines.
        List<String> lines = paper(() -> {
            presenter.init();
            presenter.addText(new JSONObject().put("data", "{}").put("dataSource", SOURCE).put("tempJson", "{Pages:{}}"));
            presenter.cutPaper();
            presenter.startPrint();
            presenter.startPrint();
        });
        assertEquals(List.of("[job stopped: java.lang.Exception: 传入模板有误或为空，或者非小票打印模板]"), lines);
    }

    @Test
    public void errorCodesAreNamed() {
        // 240 has a name; any code without one, such as 241, gets the fallback text.
        assertEquals("ERROR_PAPERENDED", presenter.getDescribe(240));
        assertEquals("UNKNOWN ERROR", presenter.getDescribe(241));
    }
}
