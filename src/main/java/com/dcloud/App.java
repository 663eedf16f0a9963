package com.dcloud;

import android.app.Application;
import android.webkit.WebView;

import com.HBuilder.integrate.webview.CusWebChromeClient;
import com.tt.memorymonitorlib.MemoryMonitor;

public class App extends Application {
    private CusWebChromeClient cusWebChromeClient;

    @Override
    public void onCreate() {
        super.onCreate();
        MemoryMonitor.getInstance().init(this);
    }

    /** Whether the page's WebView still holds the client set here; unbinding takes it off. */
    public boolean isExistsWebChromeClient(WebView webView) {
        return cusWebChromeClient != null && webView.getWebChromeClient() == cusWebChromeClient;
    }

    /** Keeps the page's client and sets it on the page's WebView. */
    public void webChromeClient(CusWebChromeClient client) {
        cusWebChromeClient = client;
        client.getWebView().setWebChromeClient(client);
    }
}
