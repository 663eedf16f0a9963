// Stand-in for Landi's eptapi SDK (com.landicorp.android.eptapi): turns a bitmap into a 1-bit BMP
// file (black for dark opaque pixels, white for the rest), the image format the printer takes.
package com.landicorp.android.eptapi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ImageTransformer {

    public static ByteArrayOutputStream convert1BitBmp(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = (width + 31) / 32 * 4;
        int offset = 14 + 40 + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('B');
        out.write('M');
        writeInt(out, offset + rowSize * height);
        writeInt(out, 0);
        writeInt(out, offset);
        writeInt(out, 40);
        writeInt(out, width);
        writeInt(out, height);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, 0);
        writeInt(out, rowSize * height);
        writeInt(out, 2835);
        writeInt(out, 2835);
        writeInt(out, 2);
        writeInt(out, 2);
        writeInt(out, 0x000000); // palette 0: black
        writeInt(out, 0xffffff); // palette 1: white
        int[] pixels = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] row = new byte[rowSize];
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) < 128 || luminance >= 128) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row, 0, rowSize);
        }
        return out;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
