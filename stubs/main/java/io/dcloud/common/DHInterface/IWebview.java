// Stand-in for the web runtime's plug-in API (the runtime is a host program no registry serves):
// only the members that this app's plug-in code calls.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The page that called a plug-in. Scripts given to loadUrl or evalJS run in that page.
 */
public interface IWebview {
    void loadUrl(String url);

    void evalJS(String script);

    WebView obtainWebview();

    Activity getActivity();
}
