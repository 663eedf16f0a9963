package cn.ralledor.national.deviceapisample.presenter.impl;

import android.content.Context;

import cn.ralledor.national.deviceapisample.device.PrinterImpl;

/**
 * The Landi printer presenter: PrinterImpl's steps, queued and run on the device's printer.
 */
public class PrinterPresenterImpl extends PrinterImpl {

    public PrinterPresenterImpl(Context context) {
        super(context);
    }
}
