// Stand-in for html2bitmap's WebView hook (com.izettle.html2bitmap.Html2BitmapConfigurator, from
// com.izettle:html2bitmap, which no registry serves here): lets the app set up the WebView that renders.
package com.izettle.html2bitmap;

import android.webkit.WebView;

public class Html2BitmapConfigurator {
    public void configureWebView(WebView webview) {
    }
}
