/*
 * Binds the printer's AIDL service through the application context and prints bitmaps over the
 * binder once the connection arrives. The service reference is set and cleared only by the
 * connection callbacks.
 */
package com.example.H5PlusPlugin.sunmi.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Singleton holding its own binding to the printer's AIDL service; prints images through it.
 */
public class AidlUtil {

    /**
     * Created lazily on the first getInstance.
     */
    private static AidlUtil aidlUtil;

    // the printer service
    private IWoyouService woyouService;

    private AidlUtil(){}
    public static AidlUtil getInstance() {
        if(aidlUtil == null){
            aidlUtil = new AidlUtil();
        }
        return aidlUtil;
    }

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs after connectPrinterService, printBitmap returns without printing.
            woyouService = IWoyouService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
    };

    // binds the printer service
    public void connectPrinterService(Context context) {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Binding through the application context keeps the connection from being tied to the
        // calling activity.
        context.getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    // prints the image times times over
    public void printBitmap(Bitmap bitmap, int times) {
        if (woyouService == null) {
            return;
        }
        try {
            // A times of zero or less prints nothing; a RemoteException ends the loop, so with
            // times 3 a failure on the second print skips the third.
            for (int i = 0; i < times; i++) {
                woyouService.printBitmap(bitmap, null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
