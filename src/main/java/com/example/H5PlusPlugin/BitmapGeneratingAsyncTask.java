/*
 * Renders an HTML string to a Bitmap on a worker thread and hands the result to a callback on the
 * main thread. The constructor fully configures an Html2Bitmap.Builder with width, text zoom,
 * delays, strict mode, timeout and a WebView configurator. doInBackground then attaches the HTML
 * and builds the renderer, and onPostExecute delivers the bitmap.
 */
package com.example.H5PlusPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.Html2BitmapConfigurator;
import com.izettle.html2bitmap.content.WebViewContent;

import java.lang.ref.WeakReference;

public class BitmapGeneratingAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    public interface Callback {
        void done(Bitmap image);
    }

    private final WeakReference<Context> context;
    private final WeakReference<Callback> callback;
    private final String html;
    /**
     * Strong reference kept alongside the weak one, so the fallback in onPostExecute still has a
     * callback to call after the weak reference has been cleared.
     */
    Callback mCallback;
    Html2Bitmap html2Bitmap;
    Html2Bitmap.Builder html2BitmapBuilder;
    Html2BitmapConfigurator html2BitmapConfigurator;

    public BitmapGeneratingAsyncTask(final Context context, final String html, int maxWidth, final Callback callback, final int textZoom) {
        this.context = new WeakReference<>(context.getApplicationContext());
        this.html = html;
        this.mCallback = callback;
        this.callback = new WeakReference<>(callback);

        // Instance fields start out null, so on a new task both checks pass and each task builds
        // its own configurator and builder.
        if (html2BitmapConfigurator == null) {
            html2BitmapConfigurator = new Html2BitmapConfigurator() {
                @Override
                public void configureWebView(WebView webview) {
                    // textZoom is applied here on the WebView itself and again through setTextZoom
                    // on the builder below.
                    webview.getSettings().setTextZoom(textZoom);
                }
            };
        }
        if (html2BitmapBuilder == null) {
            html2BitmapBuilder = new Html2Bitmap.Builder()
                    .setContext(context)
                    .setMeasureDelay(10)
                    .setScreenshotDelay(10)
                    .setStrictMode(true)
                    .setTimeout(5L)
                    .setConfigurator(html2BitmapConfigurator);
        }
        // Width and zoom are set outside the null check, so they would apply even to a builder
        // that already existed.
        html2BitmapBuilder.setBitmapWidth(maxWidth);
        html2BitmapBuilder.setTextZoom(textZoom);

    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs on the worker thread; the content is attached only here, and getBitmap returns the
        // rendered bitmap synchronously to this thread.
        html2Bitmap = html2BitmapBuilder.setContent(WebViewContent.html(html)).build();

        return html2Bitmap.getBitmap();
    }


    @Override
    protected void onPostExecute(Bitmap image) {
        // Runs on the main thread; the weakly held callback is tried first, and mCallback is used
        // when it has been cleared.
        Callback bitmapCallback = this.callback.get();
        if (bitmapCallback != null) {
            bitmapCallback.done(image);
        } else {
            mCallback.done(image);
        }
    }
}
