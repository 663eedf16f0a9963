package com.HBuilder.integrate.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.H5PlusPlugin.auxiliary.RemoteIpcService;

/**
 * The page's WebChromeClient while device monitoring is bound: each console message of the page
 * goes to the monitoring service as a "ConsoleLog" message.
 */
public class CusWebChromeClient extends WebChromeClient {
    private final WebView webView;
    private final RemoteIpcService remoteIpcService;

    public CusWebChromeClient(boolean isBindService, WebView webView, RemoteIpcService remoteIpcService) {
        this.webView = webView;
        this.remoteIpcService = remoteIpcService;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        remoteIpcService.sendClientToSever(consoleMessage.message(), "ConsoleLog");
        return super.onConsoleMessage(consoleMessage);
    }
}
