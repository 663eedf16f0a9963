package com.example.H5PlusPlugin.sunmi.utils;

/**
 * ESC/POS command bytes sent raw to the printer.
 */
public class ESCUtil {

    public static final byte GS = 0x1D;

    //切纸: GS V 66 0, feed to the cutting position and cut
    public static byte[] cutter() {
        return new byte[]{GS, 0x56, 0x42, 0x00};
    }
}
