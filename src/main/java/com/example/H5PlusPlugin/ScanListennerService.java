/*
 * Forwards barcodes from hardware scanner broadcasts to a JavaScript function in a web page. One
 * shared instance keeps the Context passed when it is first created. regesiterBroadcast subscribes
 * scanDataReceiver to two scanner broadcast actions, setParams names the page and function to
 * call, and each received scan is passed to that function through loadUrl. The receiver should be
 * unregistered on the same instance, using either unregister method.
 */
package com.example.H5PlusPlugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;

public class ScanListennerService {


    /**
     * Each action constant is paired with the extra key that carries the scanned text for that
     * broadcast.
     */
    public static final String SCN_CUST_ACTION_SCODE = "com.android.server.scannerservice.broadcast";
    public static final String SCN_CUST_EX_SCODE = "scannerdata";
    public static final String SCN_SUNMI_CUST_ACTION_SCODE = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    public static final String SCN_SUNMI_CUST_EX_SCODE = "data";
    Context mContext;
    private ScanListennerService() {
    }

    private ScanListennerService(Context context) {
        this.mContext = context;
    }

    IWebview pWebview;
    String funname;

    //注册扫码广播接收器
    public void regesiterBroadcast() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(SCN_CUST_ACTION_SCODE);
        mIntentFilter.addAction(SCN_SUNMI_CUST_ACTION_SCODE);
        // Both actions share one receiver, and onReceive tells them apart by action.
        mContext.registerReceiver(scanDataReceiver, mIntentFilter);
    }

    //注销注册扫码广播接收器
    public void unRegesiterBroadcast(){
        // Uses the shared instance's receiver, which is the same object as this.scanDataReceiver
        // whenever this is that instance.
        mContext.unregisterReceiver(scanListennerService.scanDataReceiver);
    }
    public void unregister(){
        this.mContext.unregisterReceiver(scanDataReceiver);
    }

    //设置webview跟js方法参数
    public void setParams(IWebview pWebview, String funname) {
        this.pWebview = pWebview;
        this.funname = funname;
    }

    static ScanListennerService scanListennerService;

    /**
     * The context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static ScanListennerService getInstanceOf(Context context) {
        if (scanListennerService == null) {
            scanListennerService = new ScanListennerService(context);
        }
        return scanListennerService;
    }

    //接收扫码并反馈数据给前台js
    public BroadcastReceiver scanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays empty when the extra is missing, because the resulting exception is caught and
            // logged.
            String barcodeStr = "";
            if (intent.getAction().equals(SCN_CUST_ACTION_SCODE)) {
                try {
                    barcodeStr = intent.getStringExtra(SCN_CUST_EX_SCODE).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("in", e.toString());
                }
            } else if (intent.getAction().equals(SCN_SUNMI_CUST_ACTION_SCODE)) {
                try {
                    barcodeStr = intent.getStringExtra(SCN_SUNMI_CUST_EX_SCODE).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("in", e.toString());
                }
            }
            // Nothing is sent until setParams has supplied a function name. The name must contain
            // a dot: "cb.events.execute" is split at its last dot, so the page runs
            // cb.events('execute','<code>').
            if(funname !=null && !funname.isEmpty()){
                int lstIndex=funname.lastIndexOf(".");
                pWebview.loadUrl("javascript:"+ funname.substring(0,lstIndex)+ "('" + funname.substring(lstIndex+1)+ "','" + PABankService.escapeJs(barcodeStr)+ "')");
            }
        }
    };
}
