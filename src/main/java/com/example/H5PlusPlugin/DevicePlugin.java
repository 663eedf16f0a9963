/*
 * Native entry points the web page calls: each method reads its arguments from the JSON array by
 * position and hands them to a scanner, bank payment, Sunmi or Landi printer, or monitoring
 * service. Most calls build or fetch their service per call. Two fields carry state between calls:
 * a Landi print tool that collects images until the one marked as the end, and a monitoring
 * binding shared by bind and unbind. HTML printing first renders the markup to a bitmap on a
 * background task, then picks the printer in the task's callback.
 */
package com.example.H5PlusPlugin;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.example.H5PlusPlugin.auxiliary.RemoteIpcService;
import com.example.H5PlusPlugin.icbcpay.ICBCPayService;
import com.example.H5PlusPlugin.landi.PrintJsonTool;
import com.example.H5PlusPlugin.sunmi.SunMIPrintService;
import com.example.H5PlusPlugin.sunmi.utils.AidlUtil;

import org.json.JSONArray;
import org.json.JSONException;

import cn.ralledor.national.deviceapisample.presenter.impl.PrinterPresenterImpl;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

/**
 * The page's native plug-in. The web runtime calls each public method by name with the page that
 * called it and the call's arguments.
 */
public class DevicePlugin extends StandardFeature {
    /**
     * Created on the first bindSystemInfo and kept, so unbindSystemInfo reaches the same binding;
     * unbind does nothing before any bind.
     */
    private RemoteIpcService remoteIpcService;
    /**
     * Non-null only while a multi-image Landi receipt is being collected.
     */
    private PrintJsonTool landiImageTool;

    // args: ["object.event"]; a scan calls object('event', 'code')
    public void registerScan(IWebview pWebview, JSONArray args) throws JSONException {
        ScanListennerService scanListennerService = ScanListennerService.getInstanceOf(pWebview.getActivity());
        // Parameters are set before the receiver is registered, so a scan that arrives right away
        // already has its page and callback.
        scanListennerService.setParams(pWebview, args.getString(0));
        scanListennerService.regesiterBroadcast();
    }

    public void unregisterScan(IWebview pWebview, JSONArray args) {
        ScanListennerService.getInstanceOf(pWebview.getActivity()).unRegesiterBroadcast();
    }

    // args: [{action, amount, thirdOrderNo, ...}]
    public void pinganBank(IWebview pWebview, JSONArray args) throws JSONException {
        PABankService.getInstanceOf().sendData(pWebview.getActivity(), args.getString(0), pWebview);
    }

    // args: [{action, AMOUNT, OLD_REF_NO, ...}]
    public void icbcPay(IWebview pWebview, JSONArray args) throws Exception {
        // The calling page is handed over before execute starts the payment app.
        ICBCPayService.getInstance().setWebView(pWebview);
        ICBCPayService.getInstance().execute(pWebview.getActivity(), JSON.parseObject(args.getString(0)));
    }

    public void sunmiInit(IWebview pWebview, JSONArray args) {
        SunMIPrintService.init(pWebview.getActivity());
        // The binding completes asynchronously; until it does, AidlUtil.printBitmap prints
        // nothing.
        AidlUtil.getInstance().connectPrinterService(pWebview.getActivity());
    }

    // args: [text]
    public void sunmiPrintText(IWebview pWebview, JSONArray args) throws JSONException {
        SunMIPrintService.getInstance().print(args.getString(0));
    }

    // args: [base64 image, isEnd, copies (optional)]
    public void sunmiPrintImage(IWebview pWebview, JSONArray args) throws JSONException {
        SunMIPrintService printService = SunMIPrintService.getInstance();
        Bitmap bitmap = printService.stringToBitmap(args.getString(0));
        // A third argument selects the overload that takes a copy count; with two arguments the
        // other overload is used.
        if (args.length() > 2) {
            printService.printBitmap(bitmap, args.getBoolean(1), args.getInt(2));
        } else {
            printService.printBitmap(bitmap, args.getBoolean(1));
        }
    }

    public void sunmiSelfCheck(IWebview pWebview, JSONArray args) {
        SunMIPrintService.getInstance().selfCheckPrint();
    }

    // args: [html, width, text zoom, printer: "sunmi" or "landi"]
    public void printHtml(IWebview pWebview, JSONArray args) throws JSONException {
        final Context context = pWebview.getActivity();
        // optString yields an empty string when the fourth argument is missing, so anything but
        // landi, in any letter case, prints on Sunmi.
        final boolean landi = "landi".equalsIgnoreCase(args.optString(3));
        new BitmapGeneratingAsyncTask(context, args.getString(0), args.getInt(1), new BitmapGeneratingAsyncTask.Callback() {
            @Override
            public void done(Bitmap image) {
                if (landi) {
                    // The one image is a whole receipt: it is marked as the end and printed once.
                    new PrintJsonTool(new PrinterPresenterImpl(context), context).printStepImage(image, true, 1);
                } else {
                    SunMIPrintService.getInstance().printBitmap(image, true);
                }
            }
        }, args.getInt(2)).execute();
    }

    // args: [JSON array of receipt rows, copies]
    public void landiPrintJson(IWebview pWebview, JSONArray args) throws JSONException {
        Context context = pWebview.getActivity();
        new PrintJsonTool(new PrinterPresenterImpl(context), context).printJson(args.getString(0), args.getInt(1));
    }

    // args: [base64 image, isEnd, copies]; the images up to isEnd make one receipt
    public void landiPrintImage(IWebview pWebview, JSONArray args) throws JSONException {
        Context context = pWebview.getActivity();
        // Example: calls with isEnd false, false, true share one tool; the next call after that
        // builds a new one.
        if (landiImageTool == null) {
            landiImageTool = new PrintJsonTool(new PrinterPresenterImpl(context), context);
        }
        Bitmap bitmap = SunMIPrintService.getInstance().stringToBitmap(args.getString(0));
        boolean isEnd = args.getBoolean(1);
        landiImageTool.printStepImage(bitmap, isEnd, args.getInt(2));
        if (isEnd) {
            // Clearing the tool makes the next image start a new receipt.
            landiImageTool = null;
        }
    }

    // args: [{data, dataSource, tempJson}]
    public void landiPrintTemplate(IWebview pWebview, JSONArray args) throws Exception {
        PrinterPresenterImpl presenter = new PrinterPresenterImpl(pWebview.getActivity());
        // Order matters: init first, then the content, three blank lines and a cut are added, and
        // startPrint comes last to run them.
        presenter.init();
        presenter.addText(args.getJSONObject(0));
        presenter.feedLine(3);
        presenter.cutPaper();
        presenter.startPrint();
    }

    // args: [callback id]
    public void bindSystemInfo(IWebview pWebview, JSONArray args) {
        if (remoteIpcService == null) {
            remoteIpcService = new RemoteIpcService(pWebview.getActivity());
        }
        // optString gives an empty callback id when none is passed.
        remoteIpcService.bindSystemInfoService(pWebview, args.optString(0));
    }

    public void unbindSystemInfo(IWebview pWebview, JSONArray args) {
        if (remoteIpcService != null) {
            remoteIpcService.unBindSystemInfoService(pWebview, args.optString(0));
        }
    }
}
