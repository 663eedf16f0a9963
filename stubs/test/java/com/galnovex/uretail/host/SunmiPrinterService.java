// Part of the stand-in host: the Sunmi printer's device service (the one answering the bind to
// woyou.aidlservice.jiuiv5.IWoyouService on a Sunmi device). Its binder prints each call on standard
// output as the paper roll would show it, one line a call, each starting "sunmi: ".
package com.galnovex.uretail.host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinterService extends Service {
    static final String VERSION = "4.0.0";

    private final IWoyouService.Stub printer = new IWoyouService.Stub() {
        @Override
        public String getServiceVersion() {
            return VERSION;
        }

        @Override
        public void printerInit(ICallback callback) {
            roll("init");
        }

        @Override
        public void printerSelfChecking(ICallback callback) {
            roll("self-check, service " + VERSION);
        }

        @Override
        public void printText(String text, ICallback callback) {
            roll(text);
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) {
            roll("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void lineWrap(int n, ICallback callback) {
            roll("feed " + n);
        }

        @Override
        public void sendRAWData(byte[] data, ICallback callback) {
            // ESC/POS: GS V starts a paper cut; other raw bytes are shown in hex.
            if (data.length >= 2 && data[0] == 0x1D && data[1] == 0x56) {
                roll("cut");
            } else {
                StringBuilder hex = new StringBuilder("raw");
                for (byte b : data) {
                    hex.append(String.format(" %02x", b));
                }
                roll(hex.toString());
            }
        }
    };

    private static void roll(String line) {
        System.out.println("sunmi: " + line);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return printer;
    }
}
