/*
 * Builds a print job for the device printer as an ordered list of Printer.Step objects and runs
 * the whole list as one Printer.Progress. Callers call init first, then any of the add methods
 * (text, barcode, QR code, bitmaps, paper feed, cut, or a JSON receipt template); each add method
 * returns false and queues nothing while init has not run. Nothing reaches the printer until
 * startPrint hands every queued step, in order, to a new progress and starts it, and the list is
 * emptied when that progress reports finish or crash. The template step resolves layout items and
 * data values through PrintUtils at print time, then positions them with spaces and newlines,
 * wrapping values too wide for their column onto later lines. Bitmaps can be narrowed to the
 * printer width and converted to 1-bit images before printing.
 */
package cn.ralledor.national.deviceapisample.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralledor.national.deviceapisample.util.PrintUtils;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.ImageTransformer;
import com.landicorp.android.eptapi.utils.QrCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one pending print job. Steps queued by the add methods stay in stepList until startPrint
 * passes them to a Printer.Progress, so the add calls only describe the job and the run happens
 * later.
 */
public abstract class PrinterImpl {
    /**
     * Read only by creatCodeBitmap, which builds a TextView from it and reads its display metrics.
     */
    private Context context;
    /**
     * Null until init runs, and every add method and startPrint check it first. onFinish and
     * onCrash clear this same list object, so a later job can queue again without calling init.
     */
    private List<Printer.Step> stepList;
    /**
     * Replaced on each startPrint call, so it refers to the most recently started run.
     */
    private Printer.Progress progress;
    /**
     * Rebuilt on each addText(String) call. The queued step captures the finished string, so a
     * later call does not change text that is already queued.
     */
    private StringBuffer textBuffer;
    /**
     * Layout items of the template being printed, filled by PrintUtils.resolveTemp when a template
     * step runs. During the run the step adds "isprint" and "neednewline" flags to these items.
     */
    private ArrayList<JSONObject> printtemp;
    /**
     * Values resolved for printtemp. Each entry is either a {name, value} object for a single
     * reference or an array of rows, where each row is an array of {name, value} cells for a
     * detail reference. Values that are too wide are overwritten in place with the part that fits.
     */
    private JSONArray dataarray;
    /**
     * Last template object passed to addText(JSONObject).
     */
    private JSONObject data;

    /**
     * Only stores the context. The step list is still null afterwards, so init must run before
     * anything can be queued.
     */
    public PrinterImpl(Context context) {
        this.context = context;
    }

    /**
     * Asks the driver directly, without going through stepList. Returns the raw value from
     * getStatus, or 0xff when the request throws RequestException; the stack trace is printed and
     * the exception is not rethrown.
     */
    public int getPrinterStatus() {
        int status;
        try {
            status = Printer.getInstance().getStatus();
        } catch (RequestException e) {
            e.printStackTrace();
            status = 0xff;
        }
        return status;
    }

    /**
     * Starts a new job with an empty list. Calling it again drops any steps that have not yet been
     * passed to startPrint.
     */
    public void init() {
        stepList = new ArrayList<>();
    }

    /**
     * Filters the text one UTF-16 char at a time, then queues a single step that prints the
     * result. A char is kept when any of IsFuHe, IsNumber, IsLetter or IsChinese accepts it, and
     * every other char is dropped without notice; for example "A1中" passes as a letter, a digit
     * and an ideograph, so it is kept whole. Returns false before filtering when init has not run.
     */
    public boolean addText(final String text) throws Exception {

        boolean result = false;
        if (stepList == null) {
            return result;
        }
        // A fresh buffer on each call, so text from an earlier call is not carried into this one.
        textBuffer = new StringBuffer();

        char[] cs = text.toCharArray();
        for (char ty : cs) {
            // Each check receives a one-character string. The || chain stops at the first check
            // that accepts the char, and any single acceptance keeps it.
            if (PrinterImpl.IsFuHe(String.valueOf(ty)) || PrinterImpl.IsNumber(String.valueOf(ty))
                    || PrinterImpl.IsLetter(String.valueOf(ty)) || PrinterImpl.IsChinese(String.valueOf(ty))) {
                textBuffer.append(String.valueOf(ty));
            }
        }
        // 每个打印步骤保留自己的文本
        final String content = textBuffer.toString();

        // Runs later, when startPrint's progress reaches it. The format is set inside the step, so
        // this text always prints at 1x1 scale, whatever format earlier steps in the same run
        // selected.
        Printer.Step step = new Printer.Step() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void doPrint(Printer printer) throws Exception {

                Printer.Format format = new Printer.Format();
                format.setAscScale(Printer.Format.ASC_SC1x1);
                format.setAscSize(Printer.Format.ASC_DOT24x12);

                format.setHzScale(Printer.Format.HZ_SC1x1);
                format.setHzSize(Printer.Format.HZ_DOT24x24);
                printer.setFormat(format);

                printer.printText(content);

            }


        };
        // Steps run in the order they were added, so call order sets the printed order.
        stepList.add(step);

        result = true;
        return result;
    }


    /**
     * Draws contents as black text on a green background into an off-screen TextView and returns
     * that view's drawing-cache bitmap. The text size is 16 times scaledDensity in pixels, so a
     * scaledDensity of 2.0 gives 32 px. Nothing is queued here; pass the bitmap to addBitmap or
     * addNewInputBitmap to print it.
     */
    public Bitmap creatCodeBitmap(String contents) {

        float scaley = context.getResources().getDisplayMetrics().scaledDensity;

        TextView tv = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(layoutParams);

        tv.setText(contents);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * scaley);
        tv.setTextColor(Color.BLACK);
        tv.setDrawingCacheEnabled(true); //设置是否启动cache
        // Two UNSPECIFIED specs of size 0 let the view measure itself to its natural text size.
        // measure uses these specs, so the width comes from the text and not from the MATCH_PARENT
        // params.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthSpec, heightSpec);
        // Layout must come before buildDrawingCache. Without it the view keeps zero size and there
        // is nothing to draw into the cache.
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        // Set after layout but before the cache is built, so the cached image includes the green
        // background.
        tv.setBackgroundColor(Color.GREEN);
        tv.buildDrawingCache(); //创建cache
        Bitmap bmp2 = tv.getDrawingCache(); //从cache中获取图像

        return bmp2;

    }

    /**
     * 判断符号
     */
    public static boolean IsFuHe(String str) {
        // Called by addText with one character at a time. The input passes only when every char is
        // in the bracketed class; newline and space are listed explicitly, and the hyphenated pair
        // forms a range.
        String regex = "^[-:~·.`!！-：\u001b\n @#￥\ufffd$%^……&*？?]*$";
        return match(regex, str);
    }

    /**
     * 判断数字
     */
    public static boolean IsNumber(String str) {
        // With addText's one-char input, this accepts only the ASCII digits 0 to 9.
        String regex = "^[0-9]*$";
        return match(regex, str);
    }

    /**
     * 判断字母
     */
    public static boolean IsLetter(String str) {
        // ASCII letters only, so accented letters fail here and are dropped unless another check
        // accepts them.
        String regex = "^[A-Za-z]+$";
        return match(regex, str);
    }

    /**
     * 判断汉字
     */
    public static boolean IsChinese(String str) {
        // For the one-char strings addText passes, this matches an ideograph in U+4E00 to U+9FA5.
        String regex = "^[\u4E00-\u9FA5],{0,}$";
        return match(regex, str);
    }

    /**
     * Compiles the regex on every call. matches() succeeds only when the pattern covers the whole
     * input, not just part of it.
     */
    private static boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    static boolean isCnorEn(char c) {
        return (c >= 0x0391 && c <= 0xFFE5) || (c >= 0x0000 && c <= 0x00ff);
    }

    /**
     * 添加条码
     */
    public boolean addBarcode() {
        boolean result = false;
        if (stepList == null) {
            return result;
        }

        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.printBarCode("1234567890");
            }
        };
        stepList.add(step);
        result = true;
        return result;
    }

    /**
     * 添加二维码
     */
    public boolean addQRcode() {
        boolean result = false;
        if (stepList == null) {
            return result;
        }
        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                // 代表二维码容错程度
                int errorLevel = 2;
                // 以指令的方式打印一个二维码
                QrCode qrcode = new QrCode("星河示例企业", errorLevel);
                printer.printQrCode(Printer.Alignment.CENTER, qrcode, 200);

            }
        };
        stepList.add(step);

        result = true;
        return result;
    }

    /**
     * 添加位图
     */
    public boolean addBitmap(final Bitmap bmp) {
        boolean result = false;
        if (stepList == null) {
            return result;
        }

        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                ByteArrayOutputStream baos = ImageTransformer.convert1BitBmp(bmp);

                byte[] bitmap_data = baos.toByteArray();

                printer.printImageNew(Printer.Alignment.CENTER, bitmap_data);
            }
        };
        stepList.add(step);
        result = true;
        return result;
    }

    /**
     * 添加位图输入流
     */
    public boolean addInputStreamBitmap(final InputStream inputStream) {
        boolean result = false;
        if (stepList == null) {
            return result;
        }

        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.printImage(Printer.Alignment.CENTER, inputStream);
            }
        };
        stepList.add(step);
        result = true;
        return result;
    }


    /**
     * 添加位图，超过打印宽度时先缩放
     */
    public boolean addNewInputBitmap(Bitmap bmp1) {
        // Returns whether a step was queued; a failure queues none and gives false.
        boolean result = false;
        try {
            Bitmap mBitmap = bmp1;
            int MAX_WIDTH = getPrinterWidth();
            if (mBitmap.getWidth() > MAX_WIDTH) {
                mBitmap = scaleBitmap(mBitmap, 0, MAX_WIDTH);
            }

            if (mBitmap == null) {
                return result;
            }

            // The bytes are wrapped in a ByteArrayInputStream that the queued step reads later.
            // Closing a ByteArrayInputStream has no effect, so the close below does not block that
            // later read.
            ByteArrayOutputStream baos = ImageTransformer.convert1BitBmp(mBitmap);
            InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
            try {
                result = addInputStreamBitmap(inputStream);
                inputStream.close();
                baos.close();
                mBitmap.recycle();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return result;
    }

    private Bitmap scaleBitmap(Bitmap bm, int offset) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap bmp = null;
        int MAX_WIDTH = Printer.getInstance().getValidWidth();

        int newWidth = MAX_WIDTH - offset;
        if (newWidth <= 0) {
            return null;
        }

        int newHeight = height;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        bmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

        return bmp;
    }


    /**
     * Sets the width to maxWidth minus offset and keeps the height, because scaleHeight is always
     * 1, so the aspect ratio changes. For example, 600x200 with maxWidth 384 and offset 0 gives
     * scaleWidth 0.64 and a 384x200 result. Returns null when maxWidth minus offset is zero or
     * less. bm is not recycled here.
     */
    public Bitmap scaleBitmap(Bitmap bm, int offset, int maxWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap bmp = null;

        int newWidth = maxWidth - offset;
        if (newWidth <= 0) {
            return null;
        }

        int newHeight = height;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        bmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return bmp;
    }

    /**
     * 添加位图路径
     */
    public boolean addPathBitmap(final String filePath) {
        boolean result = false;
        if (stepList == null) {
            return result;
        }

        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {

                InputStream inputStream;

                File fileImg = new File(filePath);
                if (fileImg.exists()) {
                    inputStream = new FileInputStream(fileImg);
                    Bitmap mBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // Only bitmaps wider than the printer are scaled. Narrower ones keep their
                    // size and print centered.
                    int MAX_WIDTH = getPrinterWidth();
                    if (mBitmap.getWidth() > MAX_WIDTH) {
                        mBitmap = scaleBitmap(mBitmap, 0, MAX_WIDTH);
                    }

                    if (mBitmap == null) {
                        return;
                    }
                    ByteArrayOutputStream baos = ImageTransformer.convert1BitBmp(mBitmap);
                    InputStream inputStream1 = new ByteArrayInputStream(baos.toByteArray());
                    printer.printImage(Printer.Alignment.CENTER, inputStream1);
                    inputStream1.close();
                    baos.close();
                    // The decoded bitmap belongs to this step alone, so it is recycled once
                    // printed.
                    mBitmap.recycle();
                }
            }
        };
        stepList.add(step);

        result = true;
        return result;
    }

    /**
     * 走纸
     */
    public boolean feedLine(final int lines) {
        boolean result = false;
        if (stepList == null) {
            return result;
        }
        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.feedLine(lines);
            }
        };
        stepList.add(step);
        result = true;
        return result;
    }

    /**
     * 切纸
     */
    public boolean cutPaper() {
        boolean result = false;
        if (stepList == null) {
            return result;
        }

        Printer.Step step = new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.cutPaper();
            }
        };
        stepList.add(step);
        result = true;
        return result;
    }

    /**
     * 按模板添加小票内容
     *
     * @param data 含 data（整张单的单号内容集合）、dataSource（数据引用对照表）、tempJson（模板内容集合）
     */
    public boolean addText(final JSONObject data) throws Exception {
        boolean result = false;
        if (stepList == null) {
            return result;
        }
        // The step uses the final parameter it captured, so a later call cannot change a step that
        // is already queued.
        this.data = data;


        Printer.Step step = new Printer.Step() {
            // The step calls JSONArray.remove, which Android added in API 19 (KITKAT).
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void doPrint(Printer printer) throws Exception {
                JSONObject datajson = null;
                JSONObject dataSourcejson = null;
                JSONObject tempJsonjson = null;
                String datastr = null;
                String dataSourcestr = null;
                String tempJsonstr = null;
                // A parse failure is printed and leaves the affected objects null. A null tempJson
                // is caught by the check below, while a null data or dataSource object is handed
                // to PrintUtils unchanged.
                try {
                    datastr = data.getString("data");
                    dataSourcestr = data.getString("dataSource");
                    tempJsonstr = data.getString("tempJson");
                    datajson = new JSONObject(datastr);
                    dataSourcejson = new JSONObject(dataSourcestr);
                    tempJsonjson = new JSONObject(tempJsonstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tempJsonjson == null || !tempJsonjson.has("tempContent")) {
                    throw new Exception("传入模板有误或为空，或者非小票打印模板");
                }

                // Counts the keys under tempContent.Pages; resolveTemp receives this count.
                int pageNum = tempJsonjson.getJSONObject("tempContent").getJSONObject("Pages").length();
                try {
                    // printtemp and dataarray are fields reset on each run. Two template steps in
                    // one job therefore each work on their own template once they start.
                    printtemp = null;
                    dataarray = null;
                    printtemp = PrintUtils.resolveTemp(tempJsonjson, pageNum);
                    dataarray = PrintUtils.getRealData(printtemp, dataSourcejson, datajson);
                    printer.setAutoTrunc(false);

                    // One Format object is reused for the whole receipt. Every font switch sets
                    // all four fields before setFormat, so no setting from an earlier item leaks
                    // into the new format.
                    Printer.Format format = new Printer.Format();

                    // 处理换行数组
                    JSONArray newLineArray = new JSONArray();

                    if (printtemp.isEmpty() || printtemp.size() == 0) {
                        throw new Exception("传入模板有误，或者非小票打印模板");
                    }
                    // Item 0 goes to the else branch at the end, where it is formatted, padded and
                    // printed with no row check. Every later item i compares its top with item i-1
                    // to choose between the same row and a new line.
                    for (int i = 0; i < printtemp.size(); i++) {
                        if (i > 0) {
                            // 只处理尚未作为明细打印过的项
                            if (printtemp.get(i).isNull("isprint")) {
                                String temp = printtemp.get(i).getString("text");

                                if (temp.contains("{")) {
                                    // Placeholder parsing: "{a.b}" splits into [a, b] and name b
                                    // is looked up as a single value; "{a.b.c}" splits into three
                                    // parts and c names a detail column. A text such as "{a}",
                                    // with one part, prints nothing in this branch.
                                    if (temp.split("\\{")[1].split("\\}")[0].split("\\.").length != 1) {
                                        temp = temp.split("\\{")[1].split("\\}")[0].split("\\.")[1];
                                        // Pending tails are printed before this item. Each pass
                                        // starts a new line, pads to the first entry's left, pads
                                        // each later entry by the difference of the ceiled lefts,
                                        // and prints each tail cut to its width. A tail still too
                                        // wide keeps its rest and sets the flag again, so another
                                        // pass runs. For example, width 5 gives ceil(33.3) = 34
                                        // columns, so a 50-column tail spills into a second pass.
                                        if (printtemp.get(i).optBoolean("neednewline", false)) {
                                            do {
                                                printtemp.get(i).put("neednewline", false);
                                                for (int k = 0; k < newLineArray.length(); k++) {
                                                    if (k == 0) {
                                                        printer.printText("\n");
                                                        for (int h = 0; h < Math.ceil(newLineArray.getJSONObject(k).getDouble("left") * 6.66); h++) {
                                                            printer.printText(" ");
                                                        }
                                                    } else {
                                                        for (int h = 0; h < Math.ceil(newLineArray.getJSONObject(k).getDouble("left") * 6.66) - Math.ceil(newLineArray.getJSONObject(k - 1).getDouble("left") * 6.66); h++) {
                                                            printer.printText(" ");
                                                        }
                                                    }
                                                    if (Math.ceil(PrintUtils.getLength(newLineArray.getJSONObject(k).getString("value"))) > Math.ceil(newLineArray.getJSONObject(k).getDouble("width") * 6.66)) {
                                                        printtemp.get(i).put("neednewline", true);
                                                        // subStringCN returns the head that fits in "str"
                                                        // and, in "index", the position in the value where
                                                        // the rest begins.
                                                        JSONObject subresult = PrintUtils.subStringCN(newLineArray.getJSONObject(k).getString("value"), (int) Math.ceil(newLineArray.getJSONObject(k).getDouble("width") * 6.66));
                                                        String s = subresult.getString("str");
                                                        String string = newLineArray.getJSONObject(k).getString("value");
                                                        int index = subresult.getInt("index");
                                                        String s1 = string.substring(index, string.length());
                                                        printer.printText(s);
                                                        newLineArray.getJSONObject(k).put("value", s1);
                                                    } else {
                                                        printer.printText(newLineArray.getJSONObject(k).getString("value"));
                                                        newLineArray.getJSONObject(k).put("value", "");
                                                    }
                                                }
                                            }
                                            while (printtemp.get(i).optBoolean("neednewline", false));
                                            // Removing index 0 once per entry empties the array.
                                            // Every tail has been printed by now.
                                            for (int a = newLineArray.length(); a > 0; a--) {
                                                newLineArray.remove(0);
                                            }
                                        }
                                        int j = 0;
                                        while (j < dataarray.length()) {
                                            // 单值引用
                                            if (printtemp.get(i).getString("text").split("\\{")[1].split("\\}")[0].split("\\.").length == 2) {
                                                if (dataarray.optJSONArray(j) != null || !dataarray.getJSONObject(j).getString("name").equals(temp)) {
                                                    j++;
                                                    continue;
                                                }
                                                // length is the measured width of the value. When it
                                                // exceeds the item's column width, the head is kept
                                                // for printing now and the tail, from subresult's
                                                // index, is queued in newLineArray with this item's
                                                // left and width.
                                                int length = (int) Math.ceil(PrintUtils.getLength(dataarray.getJSONObject(j).getString("value")));
                                                if (length > Math.ceil(printtemp.get(i).getDouble("width") * 6.66)) {
                                                    JSONObject subresult = PrintUtils.subStringCN(dataarray.getJSONObject(j).getString("value"), (int) Math.ceil(printtemp.get(i).getDouble("width") * 6.66));
                                                    String s = subresult.getString("str");
                                                    // length is capped at the char count so that
                                                    // substring's end stays in range, because getLength
                                                    // can return more than the number of chars.
                                                    if (length > dataarray.getJSONObject(j).getString("value").length()) {
                                                        length = dataarray.getJSONObject(j).getString("value").length();
                                                    }
                                                    String string = dataarray.getJSONObject(j).getString("value");
                                                    int index = subresult.getInt("index");
                                                    String s1 = string.substring(index, length);
                                                    JSONObject obj = new JSONObject();
                                                    obj.put("left", printtemp.get(i).getDouble("left"));
                                                    obj.put("width", printtemp.get(i).getDouble("width"));
                                                    obj.put("value", s1);
                                                    newLineArray.put(obj);
                                                    for (int k = i + 1; k < printtemp.size(); k++) {
                                                        // The first later item more than 0.3 below this one
                                                        // gets neednewline, so the tail prints before that
                                                        // item's line.
                                                        if (printtemp.get(k).getDouble("top") - printtemp.get(i).getDouble("top") > 0.3) {
                                                            printtemp.get(k).put("neednewline", true);
                                                            break;
                                                        }
                                                    }

                                                    // The stored value is overwritten with the head, so
                                                    // the print below shows only the part that fits.
                                                    dataarray.getJSONObject(j).put("value", s);

                                                }
                                                // On the same row as item i-1, the gap is
                                                // ceil(left*6.66) minus ceil(prevLeft*6.66) minus
                                                // getLength of item i-1's template text (not its
                                                // printed value), and a negative gap prints no
                                                // spaces. For example, left 6 after left 3 with
                                                // 4-column text gives 40 - 20 - 4 = 16 spaces. The
                                                // format is not changed on this path.
                                                if (printtemp.get(i).getDouble("top") - printtemp.get(i - 1).getDouble("top") < 0.3) {
                                                    for (int k = 0; k < Math.ceil(printtemp.get(i).getDouble("left") * 6.66) - Math.ceil(printtemp.get(i - 1).getDouble("left") * 6.66) - PrintUtils.getLength(printtemp.get(i - 1).getString("text")); k++) {
                                                        printer.printText(" ");
                                                    }
                                                    printer.printText(dataarray.getJSONObject(j).getString("value"));
                                                    break;
                                                }
                                                // A lower row: a new line, padded to this item's left
                                                // in its own font.
                                                printer.printText("\n");
                                                // A font above 14 selects 2x2 scale and halves the
                                                // padding, rounding up. Left 3 gives ceil(19.98 /
                                                // 2.0) = 10 spaces, while at 1x1 it gives 20.
                                                if (printtemp.get(i).getInt("font") > 14) {
                                                    format.setAscScale(Printer.Format.ASC_SC2x2);
                                                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                                                    format.setHzScale(Printer.Format.HZ_SC2x2);
                                                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                                                    printer.setFormat(format);
                                                    for (int k = 0; k < Math.ceil(printtemp.get(i).getDouble("left") * 6.66 / 2.0); k++) {
                                                        printer.printText(" ");
                                                    }
                                                } else {
                                                    format.setAscScale(Printer.Format.ASC_SC1x1);
                                                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                                                    format.setHzScale(Printer.Format.HZ_SC1x1);
                                                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                                                    printer.setFormat(format);
                                                    for (int k = 0; k < Math.ceil(printtemp.get(i).getDouble("left") * 6.66); k++) {
                                                        printer.printText(" ");
                                                    }
                                                }
                                                printer.printText(dataarray.getJSONObject(j).getString("value"));
                                                break;
                                            }
                                            // 明细（多行）引用
                                            temp = printtemp.get(i).getString("text").split("\\{")[1].split("\\}")[0].split("\\.")[2];
                                            int index = 0;
                                            for (int k = 0; k < dataarray.length(); k++) {

                                                if (dataarray.optJSONArray(k) != null && printtemp.get(i).isNull("isprint") && temp.equals(dataarray.getJSONArray(k).getJSONArray(0).getJSONObject(0).getString("name"))) {
                                                    index = k;
                                                    break;
                                                }
                                            }
                                            // Each data row prints on its own line. Cells are
                                            // matched against template items i through i + columns
                                            // - 1, where columns is the cell count of row 0, so
                                            // the template must list the table's column items one
                                            // after another starting at i.
                                            for (int k = 0; k < dataarray.getJSONArray(index).length(); k++) {
                                                if (k > 0) {
                                                    printer.printText("\n");
                                                }
                                                for (int l = i; l < dataarray.getJSONArray(index).getJSONArray(0).length() + i; l++) {
                                                    String refkey = printtemp.get(l).getString("text").split("\\{")[1].split("\\}")[0].split("\\.")[2];
                                                    // A cell whose name equals item l's column name is
                                                    // printed for that item. Marking the item isprint
                                                    // makes the outer loop skip it when i reaches l.
                                                    for (int m = 0; m < dataarray.getJSONArray(index).getJSONArray(k).length(); m++) {

                                                        if (printtemp.get(l).getString("text").contains("{")
                                                                && refkey.equals(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("name"))) {
                                                            /**换行**/
                                                            if (printtemp.get(l).optBoolean("neednewline", false)) {
                                                                do {
                                                                    printtemp.get(l).put("neednewline", false);
                                                                    for (int n = 0; n < newLineArray.length(); n++) {
                                                                        if (n == 0) {
                                                                            printer.printText("\n");
                                                                            for (int p = 0; p < Math.ceil(newLineArray.getJSONObject(n).getDouble("left") * 6.66); p++) {
                                                                                printer.printText(" ");
                                                                            }
                                                                        } else {
                                                                            for (int p = 0; p < Math.ceil(newLineArray.getJSONObject(n).getDouble("left") * 6.66) - Math.ceil(newLineArray.getJSONObject(n - 1).getDouble("left") * 6.66); p++) {
                                                                                printer.printText(" ");
                                                                            }
                                                                        }
                                                                        if (Math.ceil(PrintUtils.getLength(newLineArray.getJSONObject(n).getString("value"))) > Math.ceil(newLineArray.getJSONObject(n).getDouble("width") * 6.66)) {
                                                                            printtemp.get(l).put("neednewline", true);
                                                                            JSONObject subresult = PrintUtils.subStringCN(newLineArray.getJSONObject(n).getString("value"), (int) Math.ceil(newLineArray.getJSONObject(n).getDouble("width") * 6.66));
                                                                            String s = subresult.getString("str");
                                                                            String string = newLineArray.getJSONObject(n).getString("value");
                                                                            int index2 = subresult.getInt("index");
                                                                            String s1 = string.substring(index2, string.length());
                                                                            printer.printText(s);
                                                                            newLineArray.getJSONObject(n).put("value", s1);
                                                                        } else {
                                                                            printer.printText(newLineArray.getJSONObject(n).getString("value"));
                                                                            newLineArray.getJSONObject(n).put("value", "");
                                                                        }
                                                                    }
                                                                }
                                                                while (printtemp.get(l).optBoolean("neednewline", false));
                                                                for (int a = newLineArray.length(); a > 0; a--) {
                                                                    newLineArray.remove(0);
                                                                }
                                                            }
                                                            /**换行**/
                                                            printtemp.get(l).put("isprint", 1);
                                                            // Same head/tail split as for single values. Here
                                                            // the width is taken from the first column item i.
                                                            int length = (int) Math.ceil(PrintUtils.getLength(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value")));
                                                            if (length > Math.ceil(printtemp.get(i).getDouble("width") * 6.66)) {
                                                                JSONObject subresult = PrintUtils.subStringCN(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value"), (int) Math.ceil(printtemp.get(i).getDouble("width") * 6.66));
                                                                String s = subresult.getString("str");
                                                                if (length > dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value").length()) {
                                                                    length = dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value").length();
                                                                }
                                                                String s1 = dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value");
                                                                int index1 = subresult.getInt("index");
                                                                String s2 = s1.substring(index1, length);
                                                                JSONObject obj = new JSONObject();
                                                                obj.put("left", printtemp.get(i).getDouble("left"));
                                                                obj.put("width", printtemp.get(i).getDouble("width"));
                                                                obj.put("value", s2);
                                                                newLineArray.put(obj);
                                                                // The search starts at l+1, and the first item more
                                                                // than 0.3 below item i is flagged to print the tail
                                                                // before itself.
                                                                for (int n = l + 1; n < printtemp.size(); n++) {
                                                                    if (printtemp.get(n).getDouble("top") - printtemp.get(i).getDouble("top") > 0.3) {
                                                                        printtemp.get(n).put("neednewline", true);
                                                                        break;
                                                                    }
                                                                }
                                                                // The cell keeps only its head, and the tail waits
                                                                // in newLineArray.
                                                                dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).put("value", s);
                                                            }
                                                            if (l <= 0) {
                                                                printer.printText("\n");
                                                                for (int n = 0; n < Math.ceil(printtemp.get(i).getDouble("left") * 6.66); n++) {
                                                                    printer.printText(" ");
                                                                }
                                                                printer.printText(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value"));
                                                                break;
                                                            } else {
                                                                // On the same row as item l-1, for cells after the
                                                                // first: if the previous cell's width times its
                                                                // scale (2 when item l-1's font is above 14) already
                                                                // reaches past item l's left, the value prints with
                                                                // no padding. Otherwise the gap is ceil(left) minus
                                                                // ceil(prevLeft) minus the scaled previous width;
                                                                // for example, left 6, previous left 3 and a
                                                                // 4-column cell at 1x1 give 40 - 20 - 4 = 16 spaces.
                                                                if (printtemp.get(l).getDouble("top") - printtemp.get(l - 1).getDouble("top") < 0.3) {
                                                                    if (m >= 1) {
                                                                        int length1 = PrintUtils.getLength(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m - 1).getString("value"));
                                                                        int font = printtemp.get(l - 1).getDouble("font") > 14 ? 2 : 1;
                                                                        if (font * length1 > Math.ceil(printtemp.get(l).getDouble("left") * 6.66)) {
                                                                            printer.printText(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value"));
                                                                        } else {
                                                                            for (int n = 0; n < Math.ceil(printtemp.get(l).getDouble("left") * 6.66) - Math.ceil(printtemp.get(l - 1).getDouble("left") * 6.66) - (printtemp.get(l - 1).getInt("font") > 14 ? 2 : 1) * PrintUtils.getLength(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m - 1).getString("value")); n++) {
                                                                                printer.printText(" ");
                                                                            }
                                                                            printer.printText(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value"));
                                                                        }
                                                                    } else {
                                                                        // The first cell of a row has no previous cell to
                                                                        // subtract, so it is padded the full ceil(left*6.66)
                                                                        // columns.
                                                                        for (int n = 0; n < Math.ceil(printtemp.get(l).getDouble("left") * 6.66); n++) {
                                                                            printer.printText(" ");
                                                                        }
                                                                        printer.printText(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value"));
                                                                    }
                                                                } else {
                                                                    // A column on a lower row starts a new line padded
                                                                    // to item i's left. The break ends the cell scan for
                                                                    // this item.
                                                                    printer.printText("\n");
                                                                    for (int n = 0; n < Math.ceil(printtemp.get(i).getDouble("left") * 6.66); n++) {
                                                                        printer.printText(" ");
                                                                    }
                                                                    printer.printText(dataarray.getJSONArray(index).getJSONArray(k).getJSONObject(m).getString("value"));
                                                                    break;
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                            // Once a three-part reference has printed its table,
                                            // the break leaves the j loop, so the table prints
                                            // once, from the item that starts it.
                                            break;
                                        }
                                    }
                                } else {
                                    // A literal item also prints pending tails first. In this copy
                                    // of the flush, the branch that prints a whole tail also
                                    // clears the flag.
                                    if (printtemp.get(i).optBoolean("neednewline", false)) {
                                        do {
                                            printtemp.get(i).put("neednewline", false);
                                            for (int k = 0; k < newLineArray.length(); k++) {
                                                if (k == 0) {
                                                    printer.printText("\n");
                                                    for (int j = 0; j < Math.ceil(newLineArray.getJSONObject(k).getDouble("left") * 6.66); j++) {
                                                        printer.printText(" ");
                                                    }
                                                } else {
                                                    for (int j = 0; j < Math.ceil(newLineArray.getJSONObject(k).getDouble("left") * 6.66) - Math.ceil(newLineArray.getJSONObject(k - 1).getDouble("left") * 6.66); j++) {
                                                        printer.printText(" ");
                                                    }
                                                }
                                                if (Math.ceil(PrintUtils.getLength(newLineArray.getJSONObject(k).getString("value"))) > Math.ceil(newLineArray.getJSONObject(k).getDouble("width") * 6.66)) {
                                                    printtemp.get(i).put("neednewline", true);
                                                    JSONObject subresult = PrintUtils.subStringCN(newLineArray.getJSONObject(k).getString("value"), (int) Math.ceil(newLineArray.getJSONObject(k).getDouble("width") * 6.66));
                                                    String s = subresult.getString("str");
                                                    int printlength = PrintUtils.getLength(newLineArray.getJSONObject(k).getString("value"));
                                                    if (printlength > newLineArray.getJSONObject(k).getString("value").length()) {
                                                        printlength = newLineArray.getJSONObject(k).getString("value").length();
                                                    }
                                                    String string = newLineArray.getJSONObject(k).getString("value");
                                                    int index = subresult.getInt("index");
                                                    // printlength is capped at the char count so
                                                    // substring stays in range.
                                                    String s1 = string.substring(index, printlength);
                                                    printer.printText(s);
                                                    newLineArray.getJSONObject(k).put("value", s1);
                                                } else {
                                                    printtemp.get(i).put("neednewline", false);
                                                    printer.printText(newLineArray.getJSONObject(k).getString("value"));
                                                    newLineArray.getJSONObject(k).put("value", "");
                                                }
                                            }

                                        }
                                        while (printtemp.get(i).optBoolean("neednewline", false));
                                        for (int a = newLineArray.length(); a > 0; a--) {
                                            newLineArray.remove(0);
                                        }
                                    }
                                    // On the same row, a font different from item i-1's switches
                                    // the format before padding. The gap uses item i-1's template
                                    // text length, and equal fonts leave the current format in
                                    // place.
                                    if (printtemp.get(i).getDouble("top") - printtemp.get(i - 1).getDouble("top") < 0.3) {
                                        if (printtemp.get(i).getInt("font") != printtemp.get(i - 1).getInt("font")) {
                                            int font = printtemp.get(i).getInt("font");
                                            if (font > 14) {
                                                format.setAscScale(Printer.Format.ASC_SC2x2);
                                                format.setAscSize(Printer.Format.ASC_DOT24x12);
                                                format.setHzScale(Printer.Format.HZ_SC2x2);
                                                format.setHzSize(Printer.Format.HZ_DOT24x24);
                                                printer.setFormat(format);
                                                // Under 2x2 scale each space takes two columns, so
                                                // the gap is halved and rounded up. Left 27 after left
                                                // 0 and a 5-char previous text gives 22, which becomes
                                                // 11 spaces.
                                                for (int k = 0; k < Math.ceil(Math.ceil(printtemp.get(i).getDouble("left") * 6.66 - Math.ceil(printtemp.get(i - 1).getDouble("left") * 6.66) - PrintUtils.getLength(printtemp.get(i - 1).getString("text"))) / 2.0); k++) {
                                                    printer.printText(" ");
                                                }

                                            } else {
                                                format.setAscScale(Printer.Format.ASC_SC1x1);
                                                format.setAscSize(Printer.Format.ASC_DOT24x12);
                                                format.setHzScale(Printer.Format.HZ_SC1x1);
                                                format.setHzSize(Printer.Format.HZ_DOT24x24);
                                                printer.setFormat(format);
                                                // At 1x1, the gap counts full columns: left 6 after
                                                // left 3 with 4-column text gives 16 spaces.
                                                for (int k = 0; k < Math.ceil(printtemp.get(i).getDouble("left") * 6.66) - Math.ceil(printtemp.get(i - 1).getDouble("left") * 6.66) - PrintUtils.getLength(printtemp.get(i - 1).getString("text")); k++) {
                                                    printer.printText(" ");
                                                }
                                            }
                                        } else {
                                            for (int k = 0; k < Math.ceil(printtemp.get(i).getDouble("left") * 6.66) - Math.ceil(printtemp.get(i - 1).getDouble("left") * 6.66) - PrintUtils.getLength(printtemp.get(i - 1).getString("text")); k++) {
                                                printer.printText(" ");
                                            }
                                        }
                                        // temp is the literal text itself, printed as it stands.
                                        printer.printText(temp);
                                    } else {
                                        // On a lower row, the text starts a new line padded to its
                                        // left. The spaces are sent before the setFormat below, so
                                        // they print in the format still active from the earlier
                                        // item.
                                        printer.printText("\n");
                                        for (int k = 0; k < Math.ceil(printtemp.get(i).getDouble("left") * 6.66); k++) {
                                            printer.printText(" ");
                                        }
                                        int font = printtemp.get(i).getInt("font");

                                        if (font > 14) {
                                            format.setAscScale(Printer.Format.ASC_SC2x2);
                                            format.setAscSize(Printer.Format.ASC_DOT24x12);
                                            format.setHzScale(Printer.Format.HZ_SC2x2);
                                            format.setHzSize(Printer.Format.HZ_DOT24x24);
                                            printer.setFormat(format);
                                        } else {
                                            format.setAscScale(Printer.Format.ASC_SC1x1);
                                            format.setAscSize(Printer.Format.ASC_DOT24x12);
                                            format.setHzScale(Printer.Format.HZ_SC1x1);
                                            format.setHzSize(Printer.Format.HZ_DOT24x24);
                                            printer.setFormat(format);
                                        }
                                        printer.printText(temp);
                                    }
                                }
                            }
                        } else {
                            // Item 0 sets its format from its font and then pads. The 2x2 path
                            // halves the count, so left 3 gives ceil(20 / 2.0) = 10 spaces, while
                            // the 1x1 path prints 20.
                            int font = printtemp.get(i).getInt("font");

                            double left = Math.ceil(printtemp.get(i).getDouble("left") * 6.66);
                            if (font > 14) {
                                format.setAscScale(Printer.Format.ASC_SC2x2);
                                format.setAscSize(Printer.Format.ASC_DOT24x12);
                                format.setHzScale(Printer.Format.HZ_SC2x2);
                                format.setHzSize(Printer.Format.HZ_DOT24x24);
                                printer.setFormat(format);
                                for (int k = 0; k < Math.ceil(left / 2.0); k++) {
                                    printer.printText(" ");
                                }
                            } else {
                                format.setAscScale(Printer.Format.ASC_SC1x1);
                                format.setAscSize(Printer.Format.ASC_DOT24x12);
                                format.setHzScale(Printer.Format.HZ_SC1x1);
                                format.setHzSize(Printer.Format.HZ_DOT24x24);
                                printer.setFormat(format);
                                for (int k = 0; k < left; k++) {
                                    printer.printText(" ");
                                }
                            }

                            String temp = printtemp.get(i).getString("text");

                            //如果为实参（没有{}引用）
                            if (!temp.contains("{")) {
                                // A text with no placeholder prints as written.
                                printer.printText(temp);
                            } else {
                                // For item 0, the second dotted part is used as the name even in a
                                // three-part reference. A matching single object prints its value
                                // and ends the scan.
                                temp = temp.split("\\{")[1].split("\\}")[0].split("\\.")[1];
                                for (int j = 0; j < dataarray.length(); j++) {
                                    if (dataarray.optJSONArray(j) == null) {
                                        if (dataarray.getJSONObject(j).getString("name").equals(temp)) {
                                            printer.printText(dataarray.getJSONObject(j).getString("value"));
                                            break;
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        // An array entry reached during the scan has its whole
                                        // table walked. Every cell whose name matches a later item
                                        // m marks that item isprint, so the main loop skips it.
                                        for (int k = 0; k < dataarray.getJSONArray(j).length(); k++) {

                                            for (int l = 0; l < dataarray.getJSONArray(j).getJSONArray(k).length(); l++) {

                                                for (int m = i; m < printtemp.size(); m++) {
                                                    if (printtemp.get(m).getString("text").contains("{")) {
                                                        String refkey = printtemp.get(m).getString("text").split("\\{")[1].split("\\}")[0].split("\\.")[2];

                                                        if (refkey.equals(dataarray.getJSONArray(j).getJSONArray(k).getJSONObject(l).getString("name"))) {
                                                            printtemp.get(m).put("isprint", 1);
                                                            if (m <= 0) {
                                                                printer.printText("\n");
                                                                for (int n = 0; n < Math.ceil(printtemp.get(i).getDouble("left") * 6.66); n++) {
                                                                    printer.printText(" ");
                                                                }
                                                                printer.printText(dataarray.getJSONArray(j).getJSONArray(k).getJSONObject(l).getString("value"));
                                                                break;
                                                            } else {
                                                                // On the same row, length is the previous cell's
                                                                // width (0 for the first cell), scaled by item m-1's
                                                                // font. The padding is ceil(left*6.66) minus that
                                                                // scaled width, without subtracting the previous
                                                                // left; for example, left 3 after a 5-column cell at
                                                                // 1x1 gives 20 - 5 = 15 spaces.
                                                                if ((printtemp.get(m).getDouble("top") - printtemp.get(m - 1).getDouble("top")) < 0.3) {
                                                                    int length = l < 1 ? 0 : PrintUtils.getLength(dataarray.getJSONArray(j).getJSONArray(k).getJSONObject(l - 1).getString("value"));
                                                                    int scale = printtemp.get(m - 1).getInt("font") > 14 ? 2 : 1;
                                                                    if (scale * length > Math.ceil(printtemp.get(m).getDouble("left") * 6.66)) {
                                                                        printer.printText(dataarray.getJSONArray(j).getJSONArray(k).getJSONObject(l).getString("value"));
                                                                    } else {
                                                                        for (int n = 0; n < Math.ceil(printtemp.get(m).getDouble("left") * 6.66) - scale * length; n++) {
                                                                            printer.printText(" ");
                                                                        }
                                                                        printer.printText(dataarray.getJSONArray(j).getJSONArray(k).getJSONObject(l).getString("value"));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ends the last printed row, so whatever the next step prints starts on a new
                    // line.
                    printer.printText("\n");
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        stepList.add(step);
        result = true;
        return result;
    }

    /**
     * 开始打印
     */
    public void startPrint() {
        if (stepList == null) {
            return;
        }
        // doPrint is left empty, because all printing is done by the added steps.
        progress = new Printer.Progress() {
            @Override
            public void doPrint(Printer printer) throws Exception {

            }

            @Override
            public void onFinish(int errorCode) {
                // Clearing in both callbacks empties the same list object, so the next job can
                // queue steps without calling init again.
                stepList.clear();
                // A nonzero errorCode is looked up with getDescribe.
                if (errorCode != 0) {
                    getDescribe(errorCode);
                }

            }

            @Override
            public void onCrash() {
                stepList.clear();

            }

        };

        for (Printer.Step step : stepList) {
            progress.addStep(step);
        }
        try {
            progress.start();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a printer error code to its constant name. 0 gives "ERROR_NONE" and 240 gives
     * "ERROR_PAPERENDED", while any code not listed, such as 1, falls through to "UNKNOWN ERROR".
     */
    public String getDescribe(int errorCode) {
        String returnString = "UNKNOWN ERROR";
        switch (errorCode) {
            case 0:
                returnString = "ERROR_NONE";
                break;
            case 176:
                returnString = "ERROR_CUTERROR";
                break;
            case 177:
                returnString = "ERROR_OPENCOVER";
                break;
            case 178:
                returnString = "ERROR_CUTCLEAN";
                break;
            case 179:
                returnString = "ERROR_CUTFAULT";
                break;
            case 224:
                returnString = "ERROR_LIFTHEAD";
                break;
            case 225:
                returnString = "ERROR_LOWVOL";
                break;
            case 226:
                returnString = "ERROR_CUTPOSITIONERR";
                break;
            case 227:
                returnString = "ERROR_LOWTEMP";
                break;
            case 229:
                returnString = "ERROR_COMMERR";
                break;
            case 230:
                returnString = "ERROR_WORKON";
                break;
            case 238:
                returnString = "ERROR_PAPERJAM";
                break;
            case 240:
                returnString = "ERROR_PAPERENDED";
                break;
            case 242:
                returnString = "ERROR_HARDERR";
                break;
            case 243:
                returnString = "ERROR_OVERHEAT";
                break;
            case 244:
                returnString = "ERROR_PAPERENDING";
                break;
            case 245:
                returnString = "ERROR_BUFOVERFLOW";
                break;
            case 246:
                returnString = "ERROR_NOBM";
                break;
            case 247:
                returnString = "ERROR_BUSY";
                break;
            case 248:
                returnString = "ERROR_BMBLACK";
                break;
            case 251:
                returnString = "ERROR_MOTORERR";
                break;
            case 252:
                returnString = "ERROR_PENOFOUND";
                break;
        }

        return returnString;
    }

    /**
     * The printable width used to decide scaling. addNewInputBitmap and addPathBitmap narrow any
     * bitmap wider than this value.
     */
    public int getPrinterWidth() {
        int MAX_WIDTH = Printer.getInstance().getValidWidth();
        // When the driver reports zero or less, 384 is returned instead, so callers always get a
        // positive width.
        if (MAX_WIDTH <= 0) {
            MAX_WIDTH = 384;
        }
        return MAX_WIDTH;
    }

}
