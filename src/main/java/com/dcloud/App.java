package com.dcloud;

import android.app.Application;

import com.HBuilder.integrate.webview.CusWebChromeClient;
import com.tt.memorymonitorlib.MemoryMonitor;

public class App extends Application {
    private CusWebChromeClient cusWebChromeClient;

    @Override
    public void onCreate() {
        super.onCreate();
        MemoryMonitor.getInstance().init(this);
    }

    public boolean isExistsWebChromeClient() {
        return cusWebChromeClient != null;
    }

    /** Keeps the page's client and sets it on the page's WebView. */
    public void webChromeClient(CusWebChromeClient client) {
        cusWebChromeClient = client;
        client.getWebView().setWebChromeClient(client);
    }
}
