// Stand-in for the web runtime's page: an IWebview over the host activity's WebView. It also prints
// each script that the page receives on standard output ("js: ..."), so a user can read the answers.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.webkit.WebView;

public class PageWebview implements IWebview {
    private final Activity activity;
    private final WebView webView;

    public PageWebview(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void loadUrl(String url) {
        System.out.println("js: " + url);
        webView.loadUrl(url);
    }

    @Override
    public void evalJS(String script) {
        System.out.println("js: " + script);
        webView.evaluateJavascript(script, null);
    }

    @Override
    public WebView obtainWebview() {
        return webView;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
