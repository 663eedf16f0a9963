/*
 * Turns a JSON receipt template or a bitmap into a queue of Printer.Step objects and runs them as
 * one Printer.Progress job, repeating the job for extra copies. printJson parses the array and
 * either prints it whole or hands pages of pageSize rows to printMulJson, which sends each page to
 * printStepJson. printStepJson checks printer status, resets stepList with init, queues the
 * rendering step and, for the final segment, a feed and cut, then calls startPrint. startPrint
 * saves the first copy's step lists in temStepList, and its onFinish replays them for later copies
 * and moves currentPage on to queue the next page. All of this runs through shared fields
 * (stepList, printCurrentNum, currentPage, tempJsons), so two print requests must not overlap.
 */
package com.example.H5PlusPlugin.landi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import cn.ralledor.national.deviceapisample.presenter.impl.PrinterPresenterImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.ImageTransformer;
import com.landicorp.android.eptapi.utils.QrCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintJsonTool {

    /**
     * Job built by the latest startPrint call; each call replaces it.
     */
    private Printer.Progress progress;
    /**
     * Rebuilt for every JSON row inside the printTicket step; it holds at most one entry when
     * landiUtil.printReceipt reads it.
     */
    List<LandiUtil.ReceiptTextFormat> receiptTextFormats = null;
    PrinterPresenterImpl printerPresenter;
    /**
     * Steps of the job being built. init swaps in a new list instead of clearing, because
     * startPrint may already have stored the old list in temStepList.
     */
    private List<Printer.Step> stepList;
    Context pContext;
    /**
     * 1-based number of the copy now printing; the image steps recycle their bitmap only when it
     * reaches printNum.
     */
    int printCurrentNum = 1;
    int printNum = 1;
    /**
     * Start time used only by the elapsed-time log lines.
     */
    long stime = Calendar.getInstance().getTimeInMillis();
    /**
     * Step lists of the first copy, in print order, replayed for every further copy.
     */
    List<List<Printer.Step>> temStepList;
    boolean isPrePrinted = false;
    /**
     * Rows per page; a template with fewer rows prints as a single job marked as the end.
     */
    int pageSize = 60;
    int pageCount = 1;
    int currentPage = 1;
    JSONArray PJsonArray;
    JSONArray tempJsons;


    public PrintJsonTool(PrinterPresenterImpl ppresenter, Context context) {
        printerPresenter = ppresenter;
        stepList = new ArrayList<>();
        temStepList = new ArrayList<>();
        pContext = context;
        landiUtil = new LandiUtil();
    }

    LandiUtil landiUtil;
    private StringBuffer data2;

    /**
     * 普通打印
     *
     * @param data
     */
    void printStepJson(JSONArray data, boolean isEnd) {
        stime = Calendar.getInstance().getTimeInMillis();
        Log.d("----print 1 finish", "" + stime + "");
        // Only status 0 proceeds; any other value, including the 255 that getPrinterStatus returns
        // on a RequestException, drops this segment without queuing anything.
        int ret = getPrinterStatus();
        if (ret == 0) {
            init();
            if (printTicket(data)) {
                // A segment that is not the end gets no feed or cut, so the pages of one receipt
                // run on without a cut between them; the end segment feeds 2 lines, then cuts.
                if (!isEnd || (feedLine(2) && cutPaper())) {
                    Log.d("----print 2 finish", "" + (Calendar.getInstance().getTimeInMillis() - stime) + "");
                    // Type 2 tells onFinish to advance to the next page after this job.
                    startPrint(printNum, isEnd, 2);
                }
            }
        }
    }

    /**
     * Copies the rows of currentPage into tempJsons and queues them. With 130 rows and pageSize
     * 60, page 1 covers rows 0–59, page 2 rows 60–119 and page 3 rows 120–129, and only page 3 is
     * sent with isEnd true.
     */
    void printMulJson() {
        if (PJsonArray == null || tempJsons == null)
            return;
        tempJsons.clear();
        int pageEnd = currentPage * pageSize;
        // Clamps the last page, so page 3 of 130 rows stops at 130 instead of 180.
        if (pageEnd >= PJsonArray.size()) {
            pageEnd = PJsonArray.size();
        }
        for (int i = (currentPage - 1) * pageSize; i < pageEnd; i++) {
            tempJsons.add(PJsonArray.get(i));
            // Each page is queued once, after its last entry is added, with its own copy of the
            // rows, since later copies replay it after tempJsons is cleared. It is marked as the end
            // only if that entry is the last in the whole array.
            if (i + 1 == pageEnd) {
                printStepJson((JSONArray) tempJsons.clone(), i + 1 == PJsonArray.size());
            }
        }
    }

    /**
     * 添加一幅单色图像
     *
     * @param bitmaps 输入原始图片
     */
    private boolean addMonochromeBitmap(final Bitmap bitmaps) {
        // Returning false makes the caller skip feed, cut and start.
        if (stepList == null)
            return false;
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                Bitmap bitmap = bitmaps;
                // Width check and scaling happen when the step runs, not when it is queued, using
                // the width reported by printerPresenter.
                final int MAX_WIDTH = printerPresenter.getPrinterWidth();
                // For example a 768-pixel-wide image on a 384-dot printer is scaled by 0.5 in both
                // directions.
                if (bitmap.getWidth() > MAX_WIDTH) {
                    bitmap = scaleBitmap(bitmap, 0, MAX_WIDTH);
                    if (bitmap == null)
                        return;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the bytes sent.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                printer.printMonochromeBmp(0, stream.toByteArray());
                stream.close();
                // The same step object runs again for each copy, so the bitmap is recycled only
                // during the last copy; recycling earlier would leave later copies drawing a
                // recycled bitmap.
                if (printNum == printCurrentNum) {
                    bitmap.recycle();
                }
            }
        });
        return true;
    }

    /**
     * 普通打印
     *
     * @param bitmaps
     */
    public void printStepImage(Bitmap bitmaps, boolean isEnd, int pnum) {
        stime = Calendar.getInstance().getTimeInMillis();
        // Unlike printStepJson, this entry sets the copy count itself from pnum.
        printNum = pnum;
        Log.d("----print 1 finish", "" + stime + "");
        int ret = getPrinterStatus();
        if (ret == 0) {
            init();
            if (addMonochromeBitmap(bitmaps)) {
                // Images get a 4-line feed before the cut, twice the feed used for JSON receipts.
                if (!isEnd || (feedLine(4) && cutPaper())) {
                    Log.d("----print 2 finish", "" + (Calendar.getInstance().getTimeInMillis() - stime) + "");
                    startPrint(printNum, isEnd, 2);
                }
            }
        }
    }

    public void printJson(String data, int printNum) {
        if (data.isEmpty()) {
            return;
        }
        // The template is an array of row objects, each carrying an "attrs" array read later by
        // printTicket.
        PJsonArray = JSON.parseArray(data);
        if (PJsonArray.isEmpty() || PJsonArray.size() == 0) {
            Log.d("--- print json attr", "打印模板为空");
            return;
        }
        this.printNum = printNum;
        // Exactly 60 rows or more take the paged path, even when that makes a single page.
        if (PJsonArray.size() < pageSize) {
            printStepJson(PJsonArray, true);
        } else {
            // Ceiling division: 130 rows give 130 % 60 = 10, so 130 / 60 + 1 = 3 pages; 120 rows
            // give exactly 2.
            pageCount = PJsonArray.size() % pageSize != 0 ? (PJsonArray.size() / pageSize + 1) : PJsonArray.size() / pageSize;
            currentPage = 1;
            // tempJsons exists only on the paged path; printMulJson returns at once while it is
            // null.
            tempJsons = new JSONArray();
            printMulJson();
        }
    }

    public void init() {
        stepList = new ArrayList<Printer.Step>();
    }

    /**
     * Receives the barcode type cut out of "imageType" by printTText and the value from "code".
     */
    interface BarCallBack {
        public void callBack(String type, String code) throws Exception;
    }

    /**
     * The whole template is rendered inside one deferred step, so the rows are read only when the
     * printer job runs; the try around it covers only the queuing, and the method returns true in
     * every case.
     */
    public boolean printTicket(JSONArray jsonArray) {
        try {
            stepList.add(new Printer.Step() {
                @Override
                public void doPrint(Printer printer) throws Exception {
                    Log.d("----print 11  finish", "" + (Calendar.getInstance().getTimeInMillis() - stime) + "");
                    // Rows that are null, empty, lack "attrs" or have an empty "attrs" array print
                    // nothing.
                    for (Object json : jsonArray) {
                        receiptTextFormats = new ArrayList<>();
                        JSONObject jsonObject = (JSONObject) json;
                        if (jsonObject == null || jsonObject.isEmpty() || jsonObject.size() <= 0 || jsonObject.get("attrs") == null) {
                            continue;
                        }
                        JSONArray childJsonArray = (JSONArray) jsonObject.get("attrs");
                        if (childJsonArray.isEmpty() || childJsonArray.size() <= 0) {
                            continue;
                        }
                        // With one attr, printTText prints a barcode attr through the callback,
                        // and the centred line printed afterwards is the row-level "text" value.
                        if (childJsonArray.size() == 1) {//单段文字认为是标题。
                            JSONObject childJsonObject = (JSONObject) childJsonArray.get(0);
                            if (childJsonObject.isEmpty() || childJsonObject.size() <= 0) {
                                continue;
                            }
                            StringBuffer stringBuffer = new StringBuffer();
                            Printer.Format format = new Printer.Format();
                            printTText(childJsonObject, stringBuffer, new BarCallBack() {
                                @Override
                                public void callBack(String type, String code) throws Exception {
                                    if (!(code.isEmpty())) {
                                        if (type.equalsIgnoreCase("qrcode")) {
                                            printer.printQrCode(Printer.Alignment.CENTER, new QrCode(code, 2), 250);
                                        } else {
                                            printer.printBarCode(code);
                                        }
                                    }
                                }
                            });
                            if (stringBuffer != null) {
                                if (((JSONObject) childJsonArray.get(0)).get("font") != null) {
                                    // "font" is split on ';' and its second field is the size, so
                                    // a font of "x;18" selects 2x2 scaling with 16-dot glyphs;
                                    // with only one field the format stays at its defaults.
                                    String[] fonts = ((JSONObject) childJsonArray.get(0)).get("font").toString().split(";");
                                    if (fonts.length > 1) {//设置大小。
                                        setFont(format, fonts[1]);
                                    }
                                } else {
                                    // With no font the 24-dot glyphs at 1x1 scale are used, the
                                    // same result setFont gives for size 16.
                                    format.setAscScale(Printer.Format.ASC_SC1x1);
                                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                                    format.setHzScale(Printer.Format.HZ_SC1x1);
                                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                                }
                                printer.setFormat(format);
                                printer.printMid(String.valueOf(jsonObject.getString("text")).trim() + "\n");
                            }
                        } else {
                            Iterator<Object> childiIterator = childJsonArray.iterator();
                            Printer.Format format = new Printer.Format();
                            List<String> superLongerNameLine = new ArrayList<>();
                            JSONObject childJsonObject = null;
                            // Text attrs become the columns of one line; barcode attrs are printed
                            // at once through the callback, so they come out above the row's text.
                            while (childiIterator.hasNext()) {
                                childJsonObject = (JSONObject) childiIterator.next();
                                if (!(String.valueOf(childJsonObject.get("type")).equalsIgnoreCase("UapBarCode") && childJsonObject.get("imageType") != null && childJsonObject.get("code") != null)) {
                                    superLongerNameLine.add(String.valueOf(childJsonObject.get("text")).trim());
                                } else {
                                    printTText(childJsonObject, null, new BarCallBack() {
                                        @Override
                                        public void callBack(String type, String code) throws Exception {
                                            if (!(code.isEmpty())) {
                                                if (type.equalsIgnoreCase("qrcode")) {
                                                    printer.printQrCode(Printer.Alignment.CENTER, new QrCode(code, 2), 250);
                                                } else {
                                                    printer.printBarCode(code);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            // The font comes from the last attr only, after the loop, and applies
                            // to every column of the row.
                            if (childJsonObject != null && childJsonObject.get("font") != null) {
                                String[] fonts = childJsonObject.get("font").toString().split(";");
                                if (fonts.length > 1) {//设置大小。
                                    setFont(format, fonts[1]);
                                }
                            } else {
                                format.setAscScale(Printer.Format.ASC_SC1x1);
                                format.setAscSize(Printer.Format.ASC_DOT24x12);
                                format.setHzScale(Printer.Format.HZ_SC1x1);
                                format.setHzSize(Printer.Format.HZ_DOT24x24);
                            }
                            printer.setFormat(format);
                            receiptTextFormats.add(new LandiUtil.ReceiptTextFormat(superLongerNameLine, 1, 1));
                            printer.setAutoTrunc(false);
                            // The divisor counts barcode attrs as columns too; integer division
                            // drops the remainder, so 384 dots across 5 attrs gives 76 each and
                            // leaves 4 dots unused.
                            int columnWidth = printerPresenter.getPrinterWidth() / childJsonArray.size();//每列平分打印宽度。
                            int[] columnWidths = new int[childJsonArray.size()];
                            for (int u = 0; u < childJsonArray.size(); u++) {
                                columnWidths[u] = columnWidth;
                            }
                            landiUtil.printReceipt(receiptTextFormats, columnWidths, printer);
                        }
                    }
                    Log.d("----print 12  finish", "" + (Calendar.getInstance().getTimeInMillis() - stime) + "");
                }
            });
        } catch (Exception e) {
            Log.d("", "");
        }
        return true;
    }

    /**
     * Appends to the current stepList without a status check or init, and type 3 keeps onFinish
     * from advancing to another page.
     */
    public void printImage(Bitmap bitmap, boolean isEnd) {
        Log.d("---print", "开始将bitmap添加到Printer.Step中" + Calendar.getInstance().getTimeInMillis());
        if (addPrintImage(bitmap)) {
            if (!isEnd || (feedLine(2) && cutPaper())) {
                Log.d("----print 2 finish", "" + (Calendar.getInstance().getTimeInMillis() - stime) + "");
                startPrint(printNum, isEnd, 3);
            }
        }
    }

    public boolean addPrintImage(Bitmap bitmap) {
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                Bitmap bitmap1 = bitmap;
                final int MAX_WIDTH = printerPresenter.getPrinterWidth();
                if (bitmap.getWidth() > MAX_WIDTH) {
                    bitmap1 = scaleBitmap(bitmap, 0, MAX_WIDTH);
                    if (bitmap1 == null)
                        return;
                }
                // Unlike addMonochromeBitmap, which sends PNG bytes at offset 0, this converts to
                // a 1-bit bitmap and prints it centred.
                ByteArrayOutputStream mByteArrayOutputStream = ImageTransformer.convert1BitBmp(bitmap1);
                ByteArrayInputStream input = new ByteArrayInputStream(mByteArrayOutputStream.toByteArray());
                printer.printImage(Printer.Alignment.CENTER, input);
                input.close();
                mByteArrayOutputStream.close();//ByteArrayOutputStream是内存流。
                if (printNum == printCurrentNum) {
                    bitmap1.recycle();
                }
            }
        });
        return true;
    }


    /**
     * Scales both axes by the same factor so the aspect ratio is kept: a 600x300 bitmap with
     * maxWidth 384 and offset 0 gets factor 0.64 and becomes 384x192. Returns null when offset
     * leaves no width.
     */
    public Bitmap scaleBitmap(Bitmap bm, int offset, final int maxWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap newbm;
        int newWidth = maxWidth - offset;
        if (newWidth <= 0)
            return null;

        float scaleWidth = ((float) (newWidth)) / width;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // 得到新的图片
        newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }


    private int getPrinterStatus() {
        int ret;
        try {
            ret = Printer.getInstance().getStatus();
        } catch (RequestException e) {//请求异常导致。
            e.printStackTrace();
            // 255 is just a non-zero value, so callers treat the printer as not ready.
            ret = 255;
        }
        return ret;
    }

    /**
     * Text attrs, or attrs with no type, append their "text" only when a buffer is given. Barcode
     * attrs need both "imageType" and "code"; the type passed on is imageType minus its first 3
     * and last 11 characters, so a 20-character value yields characters 3 to 8. Any exception,
     * such as an imageType too short to cut, is swallowed and the attr prints nothing.
     */
    public void printTText(JSONObject json, StringBuffer stringBuffer, BarCallBack barCallBack) {//stringBuffer不等于null时才拼接文本。
        try {
            if (json.get("type") != null) {
                if (stringBuffer != null && json.get("type").toString().equalsIgnoreCase("text")) {
                    stringBuffer.append(json.get("text").toString());
                } else if (json.get("type").toString().equalsIgnoreCase("UapBarCode") && json.get("imageType") != null && json.get("code") != null) {
                    String barType = json.get("imageType").toString();
                    String code = json.get("code").toString();
                    barType = barType.substring(3).substring(0, barType.substring(3).length() - 11);
                    if (barCallBack != null)
                        barCallBack.callBack(barType, code);
                } else {
                    // Any other type is logged and ignored.
                    Log.d("--- print json attr", json.get("type").toString());
                    return;
                }
            } else {
                if (stringBuffer != null) {
                    stringBuffer.append(json.get("text").toString());
                }
            }
        } catch (Exception e) {

        }
    }

    public void print() {
    }

    /**
     * Like cutPaper, only queues the action; it returns false only when stepList is null.
     */
    private boolean feedLine(final int line) {
        if (stepList == null)
            return false;
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.feedLine(line);
            }
        });
        return true;
    }

    private boolean cutPaper() {
        if (stepList == null)
            return false;
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.cutPaper();
            }
        });
        return true;
    }

    /**
     * Maps a point-like size to scale and glyph size: a non-numeric value counts as 10, 20 gives
     * double height with 16-dot glyphs, and sizes not listed, such as 12 or 22, leave the format
     * unchanged.
     */
    void setFont(Printer.Format format, String font) {
        int fontn;
        if (IsNumber(font)) {
            fontn = Integer.parseInt(font);
        } else {
            fontn = 10;
        }
        if (fontn == 16) {
            format.setAscScale(Printer.Format.ASC_SC1x1);
            format.setAscSize(Printer.Format.ASC_DOT24x12);
            format.setHzScale(Printer.Format.HZ_SC1x1);
            format.setHzSize(Printer.Format.HZ_DOT24x24);
        } else if (fontn == 10) {
            format.setAscScale(Printer.Format.ASC_SC1x1);
            format.setAscSize(Printer.Format.ASC_DOT16x8);
            format.setHzScale(Printer.Format.HZ_SC1x1);
            format.setHzSize(Printer.Format.HZ_DOT16x16);
        } else if (fontn == 18) {
            format.setAscScale(Printer.Format.ASC_SC2x2);
            format.setAscSize(Printer.Format.ASC_DOT16x8);
            format.setHzScale(Printer.Format.HZ_SC2x2);
            format.setHzSize(Printer.Format.HZ_DOT16x16);
        } else if (fontn == 20) {
            format.setAscScale(Printer.Format.ASC_SC1x2);
            format.setAscSize(Printer.Format.ASC_DOT16x8);
            format.setHzScale(Printer.Format.HZ_SC1x2);
            format.setHzSize(Printer.Format.HZ_DOT16x16);
        } else if (fontn == 24) {
            format.setAscScale(Printer.Format.ASC_SC1x2);
            format.setAscSize(Printer.Format.ASC_DOT24x12);
            format.setHzScale(Printer.Format.HZ_SC1x2);
            format.setHzSize(Printer.Format.HZ_DOT24x24);
        } else if (fontn > 24) {
            format.setAscScale(Printer.Format.ASC_SC2x2);
            format.setAscSize(Printer.Format.ASC_DOT24x12);
            format.setHzScale(Printer.Format.HZ_SC2x2);
            format.setHzSize(Printer.Format.HZ_DOT24x24);
        }
    }

    /**
     * True only when every character belongs to the listed punctuation and control set.
     */
    public static boolean IsFuHe(String str) {
        String regx = "^[-:~·.`!！-：\u001b" +
                "\n @#￥" +
                "\ufffd" +
                "$%^……&*？?]*$";
        return match(regx, str);
    }

    /**
     * Digits only, with no sign or decimal point, so "-5" and "1.5" both fail.
     */
    public static boolean IsNumber(String str) {
        String regx = "^[0-9]*$";
        return match(regx, str);
    }

    public static boolean IsLetter(String str) {
        String regx = "^[A-Za-z]+$";
        return match(regx, str);
    }

    /**
     * Accepts only characters in the basic CJK ideograph block.
     */
    public static boolean IsChinese(String str) {
        String regx = "^[\u4e00-\u9fa5]{0,}$";
        return match(regx, str);
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match.
     */
    private static boolean match(String regx, String str) {
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }


    /**
     * True for code points 0x00–0xFF and 0x0391–0xFFE5; 'A' (0x41) passes, while U+0300, which
     * falls between the two ranges, does not.
     */
    static boolean isCnorEn(char c) {
        if ((c >= 0x0391 && c <= 0xFFE5) || (c >= 0x00 && c <= 0x00FF)) {
            return true;
        }
        return false;
    }

    private void startPrint(final int printNum, final boolean isEnd, final int type) {//type小于3时打印完成后继续下一页
        if (stepList == null)
            return;
        // The Progress's own doPrint does nothing; the added steps do the printing.
        progress = new Printer.Progress() {
            @Override
            public void doPrint(Printer printer) throws Exception {

            }

            @Override
            public void onFinish(int error) {
                Log.d("----print 14 finish", "" + (Calendar.getInstance().getTimeInMillis() - stime) + "");
                if (isEnd) {
                    // When the final segment of a copy finishes and copies remain, printCurrentNum
                    // advances and one job is started per saved entry. Only the last of those jobs
                    // is marked as the end. After the last copy the count starts again at 1.
                    if (printCurrentNum < printNum) {
                        printCurrentNum++;
                        for (int u = 0; u < temStepList.size(); u++) {
                            stepList = temStepList.get(u);
                            startPrint(printNum, u + 1 == temStepList.size(), type);
                        }
                    } else {
                        temStepList.clear();
                        temStepList = new ArrayList<>();
                        printCurrentNum = 1;
                    }
                }
                // The page was cloned before queuing, so clearing the buffer cannot affect the
                // running job.
                if (tempJsons != null)
                    tempJsons.clear();
                // A new list replaces the printed one, so the lists saved in temStepList keep
                // their steps for later copies.
                init();
                // After the last page currentPage passes pageCount and printMulJson finds no rows:
                // with 130 rows, page 4 starts at 180, pageEnd clamps to 130 and the loop never
                // runs.
                if (type < 3 && currentPage <= pageCount) {
                    currentPage++;
                    printMulJson();
                }
            }

            @Override
            public void onCrash() {
                // Drops the queued steps of the job that crashed.
                stepList.clear();
            }
        };
        // Lists are saved only during the first copy, so replays in onFinish do not add them
        // again.
        if (printCurrentNum == 1) {
            temStepList.add(stepList);
        }
        for (Printer.Step step : stepList) {
            progress.addStep(step);
        }

        try {
            // A RequestException from start is only printed to the log; nothing is retried.
            progress.start();
        } catch (RequestException e) {
            e.printStackTrace();

        }
    }


}
