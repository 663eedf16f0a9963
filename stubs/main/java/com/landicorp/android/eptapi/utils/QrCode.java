// Stand-in for Landi's eptapi SDK (com.landicorp.android.eptapi): a QR code to print. The printer
// stand-in prints its content; the error correction level changes nothing on the paper roll.
package com.landicorp.android.eptapi.utils;

public class QrCode {
    private final String content;

    public QrCode(String content, int errorLevel) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
