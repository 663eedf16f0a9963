// Stand-in for Landi's eptapi SDK (com.landicorp.android.eptapi): the built-in receipt printer. It
// prints on standard output as a paper roll would: "landi: " and each printed line, its characters
// laid out in 384 dots at the widths of the format in effect (a line that does not fit goes on to the
// next one, or is cut off after setAutoTrunc(true)); an image, a code, a feed and a cut take one line
// each. A job is the Progress that runs the queued steps in order; a step that throws stops it with a
// "[job stopped: <exception>]" line.
package com.landicorp.android.eptapi.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.QrCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static final int WIDTH = 384;
    private static Printer instance;

    private Format format = new Format();
    private boolean autoTrunc;
    private final StringBuilder line = new StringBuilder();
    private int lineDots;

    public static synchronized Printer getInstance() {
        if (instance == null) {
            instance = new Printer();
        }
        return instance;
    }

    /** 0: ready. The paper roll is always there. */
    public int getStatus() throws RequestException {
        return 0;
    }

    public int getValidWidth() {
        return WIDTH;
    }

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    /** A piece of a print job. */
    public static abstract class Step {
        public abstract void doPrint(Printer printer) throws Exception;
    }

    /**
     * A print job: start() runs its steps in order in the default format, then reports onFinish(0),
     * or onCrash() when a step throws.
     */
    public static abstract class Progress extends Step {
        private final List<Step> steps = new ArrayList<>();

        public abstract void onFinish(int error);

        public abstract void onCrash();

        public void addStep(Step step) {
            steps.add(step);
        }

        public void start() throws RequestException {
            Printer printer = getInstance();
            printer.format = new Format();
            printer.autoTrunc = false;
            try {
                doPrint(printer);
                for (Step step : steps) {
                    step.doPrint(printer);
                }
            } catch (Exception e) {
                printer.endLine();
                System.out.println("landi: [job stopped: " + e + "]");
                onCrash();
                return;
            }
            printer.endLine();
            onFinish(0);
        }
    }

    /** Character sizes (DOT height x width) and scales (height x width) for ASCII and Chinese. */
    public static class Format {
        public static final int ASC_DOT16x8 = 0;
        public static final int ASC_DOT24x12 = 1;
        public static final int ASC_SC1x1 = 0;
        public static final int ASC_SC1x2 = 1;
        public static final int ASC_SC2x2 = 2;
        public static final int HZ_DOT16x16 = 0;
        public static final int HZ_DOT24x24 = 1;
        public static final int HZ_SC1x1 = 0;
        public static final int HZ_SC1x2 = 1;
        public static final int HZ_SC2x2 = 2;

        public enum AscSize {
            DOT16x8(8), DOT24x12(12);
            final int dots;

            AscSize(int dots) {
                this.dots = dots;
            }
        }

        public enum HzSize {
            DOT16x16(16), DOT24x24(24);
            final int dots;

            HzSize(int dots) {
                this.dots = dots;
            }
        }

        public enum AscScale {
            SC1x1(1), SC1x2(2), SC2x2(2);
            final int wide;

            AscScale(int wide) {
                this.wide = wide;
            }
        }

        public enum HzScale {
            SC1x1(1), SC1x2(2), SC2x2(2);
            final int wide;

            HzScale(int wide) {
                this.wide = wide;
            }
        }

        private AscSize ascSize = AscSize.DOT24x12;
        private AscScale ascScale = AscScale.SC1x1;
        private HzSize hzSize = HzSize.DOT24x24;
        private HzScale hzScale = HzScale.SC1x1;

        public void setAscSize(AscSize size) {
            ascSize = size;
        }

        public void setAscSize(int size) {
            ascSize = AscSize.values()[size];
        }

        public void setAscScale(AscScale scale) {
            ascScale = scale;
        }

        public void setAscScale(int scale) {
            ascScale = AscScale.values()[scale];
        }

        public void setHzSize(HzSize size) {
            hzSize = size;
        }

        public void setHzSize(int size) {
            hzSize = HzSize.values()[size];
        }

        public void setHzScale(HzScale scale) {
            hzScale = scale;
        }

        public void setHzScale(int scale) {
            hzScale = HzScale.values()[scale];
        }

        int dots(char c) {
            return c < 0x80 ? ascSize.dots * ascScale.wide : hzSize.dots * hzScale.wide;
        }

        Format copy() {
            Format copy = new Format();
            copy.ascSize = ascSize;
            copy.ascScale = ascScale;
            copy.hzSize = hzSize;
            copy.hzScale = hzScale;
            return copy;
        }
    }

    public void setFormat(Format format) {
        this.format = format.copy();
    }

    public void setAutoTrunc(boolean autoTrunc) {
        this.autoTrunc = autoTrunc;
    }

    public void printText(String text) {
        put(text, format);
    }

    public void printMixText(Format format, String text) {
        put(text, format);
    }

    /** Prints each line of text centred in the printable width. */
    public void printMid(String text) {
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int dots = 0;
            for (char c : lines[i].toCharArray()) {
                dots += format.dots(c);
            }
            StringBuilder centred = new StringBuilder();
            for (int pad = lines[i].isEmpty() ? 0 : (WIDTH - dots) / 2 / format.dots(' '); pad > 0; pad--) {
                centred.append(' ');
            }
            put(centred.append(lines[i]).append(i < lines.length - 1 ? "\n" : "").toString(), format);
        }
    }

    public void printQrCode(Alignment alignment, QrCode qrCode, int height) {
        // The alignment is ignored, and the code only appears as a text line of its content and
        // height, where the SDK prints the QR image itself.
        printLine("[QR code " + height + " dots: " + qrCode.getContent() + "]");
    }

    public void printBarCode(String code) {
        printLine("[bar code: " + code + "]");
    }

    public void printImage(Alignment alignment, InputStream image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = image.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        printImageNew(alignment, bytes.toByteArray());
    }

    public void printImageNew(Alignment alignment, byte[] image) {
        // The alignment is ignored here, and the image is only described, where the SDK prints it
        // aligned on the paper.
        printLine(describe(image));
    }

    public void printMonochromeBmp(int offset, byte[] image) {
        printLine(describe(image));
    }

    public void feedLine(int lines) {
        // One marker line is printed whatever the count, where the real printer advances the paper
        // by that many lines.
        printLine("[feed " + lines + " lines]");
    }

    public void cutPaper() {
        printLine("[cut]");
    }

    private static String describe(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return "[image: unreadable]";
        }
        int black = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p : pixels) {
            if ((p & 0xff) < 128 && (p >>> 24) >= 128) {
                black++;
            }
        }
        return "[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + black + " black dots]";
    }

    private void put(String text, Format format) {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                System.out.println("landi: " + line);
                line.setLength(0);
                lineDots = 0;
                continue;
            }
            if (lineDots + format.dots(c) > WIDTH) {
                if (autoTrunc) {
                    continue;
                }
                put("\n", format);
            }
            line.append(c);
            lineDots += format.dots(c);
        }
    }

    private void endLine() {
        if (line.length() > 0) {
            put("\n", format);
        }
    }

    private void printLine(String what) {
        endLine();
        System.out.println("landi: " + what);
    }
}
