/*
 * Activity that shows the web page in a WebView wrapped as the runtime's page, and owns the one
 * DevicePlugin instance the page calls. Results of apps started for payment come back here and go
 * to the matching service by request code. The Sunmi broadcast registered in onCreate is removed
 * in onDestroy, so the registration lasts as long as the activity.
 */
package com.HBuilder.integrate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.example.H5PlusPlugin.DevicePlugin;
import com.example.H5PlusPlugin.PABankService;
import com.example.H5PlusPlugin.icbcpay.ICBCPayService;
import com.example.H5PlusPlugin.sunmi.SunMIPrintService;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.PageWebview;

/**
 * Hosts the web page and its plug-in. The page reaches the native code through the plug-in, and the
 * answers of the apps that the plug-in starts come back here.
 */
public class SDK_WebView extends Activity {
    /**
     * Null until onCreate runs.
     */
    private IWebview pageWebview;
    private final DevicePlugin plugin = new DevicePlugin();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        pageWebview = new PageWebview(this, webView);
        // Paired with the unregister in onDestroy, which ties the receiver to this activity's
        // lifetime.
        SunMIPrintService.registerSunmiBroadCast(this);
    }

    public IWebview getPageWebview() {
        return pageWebview;
    }

    public DevicePlugin getPlugin() {
        return plugin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes belonging to neither service are ignored.
        if (requestCode == PABankService.REQUEST_PB_BANK_TYPE) {
            PABankService.pbResult(resultCode, data);
        } else if (requestCode == ICBCPayService.ICBCPAYPAYVERSION || requestCode == ICBCPayService.ICBCPAYQUERYVERSION
                || requestCode == ICBCPayService.ICBCPAYSCANVERSION || requestCode == ICBCPayService.ICBCPAYMEMBERSCANVERSION
                || requestCode == ICBCPayService.ICBCPAYPRINTVERSION) {
            // Five ICBC request codes share one handler, which gets the code so it can tell the
            // calls apart.
            ICBCPayService.getInstance().handleResult(this, data, requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        SunMIPrintService.unregisterSunmiBroadCast(this);
        super.onDestroy();
    }
}
