// Stand-in for html2bitmap (com.izettle.html2bitmap.Html2Bitmap, from com.izettle:html2bitmap, which no
// registry serves here): renders HTML into a Bitmap of the given width. Instead of a WebView screenshot it
// lays out the HTML's text (Html.fromHtml) with StaticLayout and draws it on a white Canvas; the text
// size is 16px times the text zoom in percent. The context, delays, timeout, strict mode and WebView
// configurator only serve a real WebView, so they are taken and not used.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.izettle.html2bitmap.content.WebViewContent;

public class Html2Bitmap {
    private final WebViewContent content;
    private final int bitmapWidth;
    private final int textZoom;

    private Html2Bitmap(WebViewContent content, int bitmapWidth, int textZoom) {
        this.content = content;
        this.bitmapWidth = bitmapWidth;
        this.textZoom = textZoom;
    }

    public Bitmap getBitmap() {
        Spanned text = Html.fromHtml(content.getHtml(), Html.FROM_HTML_MODE_LEGACY);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16f * textZoom / 100f);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, bitmapWidth).build();
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    public static class Builder {
        private WebViewContent content;
        private int bitmapWidth;
        private int textZoom = 100;

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setMeasureDelay(int measureDelay) {
            return this;
        }

        public Builder setScreenshotDelay(int screenshotDelay) {
            return this;
        }

        public Builder setStrictMode(boolean strictMode) {
            return this;
        }

        public Builder setTimeout(long timeout) {
            return this;
        }

        public Builder setConfigurator(Html2BitmapConfigurator configurator) {
            return this;
        }

        public Builder setBitmapWidth(int bitmapWidth) {
            this.bitmapWidth = bitmapWidth;
            return this;
        }

        public Builder setTextZoom(int textZoom) {
            this.textZoom = textZoom;
            return this;
        }

        public Builder setContent(WebViewContent content) {
            this.content = content;
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(content, bitmapWidth, textZoom);
        }
    }
}
