/*
 * Drives DevicePlugin's methods by reflection on a Robolectric-built SDK_WebView. It checks what
 * leaves the app, meaning the intents started for a result with their request codes and extras. It
 * also checks what comes back to the page, meaning the javascript: URL loaded or the script
 * evaluated in the page's WebView. call, answer and broadcast each idle the main looper
 * afterwards, so posted work has run before the asserts. setUp clears the static scan service and
 * the two static ICBCPayService flags, which otherwise outlive a single test.
 */
package com.example.H5PlusPlugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.HBuilder.integrate.SDK_WebView;
import com.example.H5PlusPlugin.icbcpay.ICBCPayService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's plug-in calls through SDK_WebView, and the other apps' answers back to the page. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    private SDK_WebView activity;
    private ShadowActivity shadowActivity;
    /**
     * The page WebView's shadow, read for the last loaded URL or the last evaluated script.
     */
    private ShadowWebView page;

    @Before
    public void setUp() {
        // Clearing the static instance means each test registers scanning from nothing.
        ReflectionHelpers.setStaticField(ScanListennerService.class, "scanListennerService", null);
        // bpaying makes icbcPay refuse a second payment while one is unanswered, and cameraUsed
        // does the same for scans. A true left over from an earlier test would block the first
        // call here.
        ReflectionHelpers.<AtomicBoolean>getStaticField(ICBCPayService.class, "bpaying").set(false);
        ReflectionHelpers.<AtomicBoolean>getStaticField(ICBCPayService.class, "cameraUsed").set(false);
        activity = Robolectric.buildActivity(SDK_WebView.class).setup().get();
        shadowActivity = shadowOf(activity);
        page = shadowOf(activity.getPageWebview().obtainWebview());
    }

    /**
     * The public DevicePlugin method taking (IWebview, JSONArray) is looked up by name and called
     * on the activity's own plug-in. args is a JSON array literal of the arguments the page would
     * pass.
     */
    private void call(String method, String args) throws Exception {
        DevicePlugin.class.getMethod(method, io.dcloud.common.DHInterface.IWebview.class, JSONArray.class)
                .invoke(activity.getPlugin(), activity.getPageWebview(), new JSONArray(args));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This delivers the result to the activity as if the other app had answered the request with
     * this code.
     */
    private void answer(int requestCode, int resultCode, Intent data) {
        shadowActivity.callOnActivityResult(requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes key/value pairs. Long values are stored with putLong, and every other value is cast to
     * String, so any other type throws ClassCastException. An odd count of arguments runs past the
     * end of the array.
     */
    private static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Long) {
                b.putLong((String) keyValues[i], (Long) keyValues[i + 1]);
            } else {
                b.putString((String) keyValues[i], (String) keyValues[i + 1]);
            }
        }
        return b;
    }

    private void broadcast(String action, String key, String value) {
        // The idle lets Robolectric deliver the broadcast to the registered receivers before the
        // caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanReachesTheNamedFunctionEscapedUntilUnregistered() throws Exception {
        // 'page.onScan' is split at the dot into the function, page, and its first argument,
        // 'onScan'. The scanned code becomes the second argument.
        call("registerScan", "['page.onScan']");
        // The scanned A'1\ comes back with its quote and backslash escaped for the single-quoted
        // JS string.
        broadcast(ScanListennerService.SCN_CUST_ACTION_SCODE, "scannerdata", "A'1\\");
        assertEquals("javascript:page('onScan','A\\'1\\\\')", page.getLastLoadedUrl());
        // This second action carries the code in the extra named data instead of scannerdata.
        broadcast(ScanListennerService.SCN_SUNMI_CUST_ACTION_SCODE, "data", "6901");
        assertEquals("javascript:page('onScan','6901')", page.getLastLoadedUrl());

        call("unregisterScan", "[]");
        broadcast(ScanListennerService.SCN_CUST_ACTION_SCODE, "scannerdata", "999");
        // After unregistering, the last loaded URL is still the previous scan's, so nothing new
        // was sent.
        assertEquals("javascript:page('onScan','6901')", page.getLastLoadedUrl());
    }

    @Test
    public void pingAnPayIsSentAndItsAnswerReachesThePage() throws Exception {
        // amount '1234' is left-padded with zeros to 12 digits. action PAY selects the transName
        // checked below.
        call("pinganBank", "[{action:'PAY', amount:'1234', thirdOrderNo:'T-1'}]");
        ShadowActivity.IntentForResult sent = shadowActivity.getNextStartedActivityForResult();
        assertEquals(PABankService.REQUEST_PB_BANK_TYPE, sent.requestCode);
        assertEquals("cn.pingan.national.bankcard.cardinfolink.MainActivity", sent.intent.getComponent().getClassName());
        assertEquals("消费", sent.intent.getStringExtra("transName"));
        assertEquals("000000001234", sent.intent.getStringExtra("amount"));
        assertEquals("T-1", sent.intent.getStringExtra("thirdOrderNo"));

        // This answer reaches the page through evaluateJavascript, not loadUrl as icbcPay's
        // answers do. terminalId is renamed TERM_NO, and the PAY action is echoed as paytype.
        answer(PABankService.REQUEST_PB_BANK_TYPE, Activity.RESULT_OK,
                new Intent().putExtra("traceNo", "000123").putExtra("terminalId", "T9"));
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:cb.events.execute('payposlistener','{"));
        assertTrue(js, js.contains("\"status\":200") && js.contains("\"paytype\":\"PAY\"")
                && js.contains("\"traceNo\":\"000123\"") && js.contains("\"TERM_NO\":\"T9\""));
    }

    @Test
    public void pingAnFailureAndNoData() throws Exception {
        // Each action maps to its own transName; SIGN gives the one checked here.
        call("pinganBank", "[{action:'SIGN'}]");
        assertEquals("签到", shadowActivity.getNextStartedActivity().getStringExtra("transName"));
        // A canceled result gives status 500, with the reason extra as the message and its single
        // quote escaped.
        answer(PABankService.REQUEST_PB_BANK_TYPE, Activity.RESULT_CANCELED, new Intent().putExtra("reason", "卡'余额不足"));
        assertEquals("javascript:cb.events.execute('payposlistener','{\"status\":500,\"postype\":\"PINGAN\",\"message\":\"卡\\'余额不足\"}')",
                page.getLastEvaluatedJavascript());
        // An OK result with no intent at all gives status 404.
        answer(PABankService.REQUEST_PB_BANK_TYPE, Activity.RESULT_OK, null);
        assertTrue(page.getLastEvaluatedJavascript().contains("\"status\":404"));
    }

    @Test
    public void icbcPurchaseIsSentOnceAtATimeAndItsAnswerReachesThePage() throws Exception {
        // AMOUNT goes into transData as a long. ctrlData gets a generated 32-character
        // EXT_ORDER_NO and BANKPAY_VER 1011000.
        call("icbcPay", "[{action:'MULTI_PURCHASE', AMOUNT:2500}]");
        ShadowActivity.IntentForResult sent = shadowActivity.getNextStartedActivityForResult();
        assertEquals(ICBCPayService.ICBCPAYPAYVERSION, sent.requestCode);
        assertEquals("com.icbc.smartpos.transservice.startTrans", sent.intent.getAction());
        assertEquals("MULTI_PURCHASE", sent.intent.getStringExtra("transType"));
        Bundle ctrlData = sent.intent.getBundleExtra("ctrlData");
        assertEquals(32, ctrlData.getString("EXT_ORDER_NO").length());
        assertEquals(1011000L, ctrlData.getLong("BANKPAY_VER"));
        assertEquals(2500L, sent.intent.getBundleExtra("transData").getLong("AMOUNT"));

        // While the first purchase is unanswered, a second call starts nothing.
        call("icbcPay", "[{action:'MULTI_PURCHASE', AMOUNT:1}]");
        assertNull("busy: no second purchase", shadowActivity.getNextStartedActivityForResult());

        // The baseResult and transResult bundles come back as nested JSON objects, tagged with
        // postype icbcpay.
        answer(ICBCPayService.ICBCPAYPAYVERSION, Activity.RESULT_OK, new Intent()
                .putExtra("baseResult", bundle("RESULT", 0L, "TRANS_SEQUENCE", "S1"))
                .putExtra("transResult", bundle("AMOUNT", 2500L)));
        String js = page.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:cb.events.execute('payposlistener','{"));
        assertTrue(js, js.contains("\"baseResult\":{") && js.contains("\"TRANS_SEQUENCE\":\"S1\"")
                && js.contains("\"transResult\":{\"AMOUNT\":2500}") && js.contains("\"postype\":\"icbcpay\""));

        // The answer cleared the busy state, so a new purchase goes out.
        call("icbcPay", "[{action:'MULTI_PURCHASE', AMOUNT:1}]");
        assertEquals(ICBCPayService.ICBCPAYPAYVERSION, shadowActivity.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void icbcNoAnswerAndResultNineQueriesTheOriginal() throws Exception {
        call("icbcPay", "[{action:'MULTI_PURCHASE', AMOUNT:10}]");
        shadowActivity.getNextStartedActivityForResult();
        // A canceled result with no data is reported to the page as RESULT 1.
        answer(ICBCPayService.ICBCPAYPAYVERSION, Activity.RESULT_CANCELED, null);
        assertTrue(page.getLastLoadedUrl().contains("\"RESULT\":1"));

        call("icbcPay", "[{action:'MULTI_PURCHASE', AMOUNT:10}]");
        shadowActivity.getNextStartedActivityForResult();
        // RESULT 9 is not sent to the page. Instead a QUERY_TRANS_REC is started on its own
        // request code, with the answer's TRANS_SEQUENCE as OLD_TRANS_SEQUENCE.
        answer(ICBCPayService.ICBCPAYPAYVERSION, Activity.RESULT_OK,
                new Intent().putExtra("baseResult", bundle("RESULT", 9L, "TRANS_SEQUENCE", "S9")));
        ShadowActivity.IntentForResult query = shadowActivity.getNextStartedActivityForResult();
        assertEquals(ICBCPayService.ICBCPAYQUERYVERSION, query.requestCode);
        assertEquals("QUERY_TRANS_REC", query.intent.getStringExtra("transType"));
        assertEquals("S9", query.intent.getBundleExtra("transData").getString("OLD_TRANS_SEQUENCE"));

        // The query's answer reaches the page as TRANS_TYPE QUERY_TRANS_REC, with its
        // OLD_BASE_RESULT bundle wrapped under extralInfo.
        answer(ICBCPayService.ICBCPAYQUERYVERSION, Activity.RESULT_OK, new Intent().putExtra("RESULT", 0L)
                .putExtra("OLD_TRANS_TYPE", "MULTI_PURCHASE").putExtra("OLD_BASE_RESULT", bundle("RESULT", 0L)));
        String js = page.getLastLoadedUrl();
        assertTrue(js, js.contains("\"TRANS_TYPE\":\"QUERY_TRANS_REC\"") && js.contains("\"OLD_TRANS_TYPE\":\"MULTI_PURCHASE\"")
                && js.contains("\"OLD_BASE_RESULT\":{\"extralInfo\":{\"RESULT\":0}}"));
    }

    @Test
    public void icbcScanSuccessFailureAndCameraInUse() throws Exception {
        // START_SCAN is sent on the scan request code with a cmd extra. Until it is answered,
        // START_MEMBER_SCAN starts nothing.
        call("icbcPay", "[{action:'START_SCAN'}]");
        ShadowActivity.IntentForResult scan = shadowActivity.getNextStartedActivityForResult();
        assertEquals(ICBCPayService.ICBCPAYSCANVERSION, scan.requestCode);
        assertEquals("START_SCAN", scan.intent.getStringExtra("cmd"));
        call("icbcPay", "[{action:'START_MEMBER_SCAN'}]");
        assertNull("camera in use", shadowActivity.getNextStartedActivityForResult());

        // The barcode's CR LF becomes a comma, and RESULT is sent as a string.
        answer(ICBCPayService.ICBCPAYSCANVERSION, Activity.RESULT_OK,
                new Intent().putExtra("RESULT", 0L).putExtra("BARCODE", "12\r\n34"));
        assertEquals("javascript:cb.events.execute('icbcSacnlistener','{\"result\":\"0\",\"barCode\":\"12,34\"}')", page.getLastLoadedUrl());

        call("icbcPay", "[{action:'START_MEMBER_SCAN'}]");
        assertEquals(ICBCPayService.ICBCPAYMEMBERSCANVERSION, shadowActivity.getNextStartedActivityForResult().requestCode);
        // A nonzero RESULT sends the DESCRIPTION extra in place of a barcode.
        answer(ICBCPayService.ICBCPAYMEMBERSCANVERSION, Activity.RESULT_OK,
                new Intent().putExtra("RESULT", 1L).putExtra("DESCRIPTION", "timeout"));
        assertEquals("javascript:cb.events.execute('icbcMemberSacnlistener','{\"result\":\"1\",\"description\":\"timeout\"}')", page.getLastLoadedUrl());
    }

    @Test
    public void percentSequencesInScannedCodesStayInTheString() throws Exception {
        // a WebView decodes the percent sequences of a javascript: URL before it runs the script
        call("icbcPay", "[{action:'START_SCAN'}]");
        answer(ICBCPayService.ICBCPAYSCANVERSION, Activity.RESULT_OK, new Intent().putExtra("RESULT", 0L).putExtra("BARCODE", "A%27"));
        assertEquals("javascript:cb.events.execute('icbcSacnlistener','{\"result\":\"0\",\"barCode\":\"A\\u002527\"}')",
                Uri.decode(page.getLastLoadedUrl()));
        call("registerScan", "['page.onScan']");
        broadcast(ScanListennerService.SCN_CUST_ACTION_SCODE, "scannerdata", "B%27");
        // The registered-scan path escapes '%' the same way.
        assertEquals("javascript:page('onScan','B\\u002527')", Uri.decode(page.getLastLoadedUrl()));
    }

    @Test
    public void icbcVoidRefundsAndPrintCarryTheirTransData() throws Exception {
        // POS_VOID carries OLD_REF_NO in transData.
        call("icbcPay", "[{action:'POS_VOID', OLD_REF_NO:'R1'}]");
        ShadowActivity.IntentForResult sent = shadowActivity.getNextStartedActivityForResult();
        assertEquals("POS_VOID", sent.intent.getStringExtra("transType"));
        assertEquals("R1", sent.intent.getBundleExtra("transData").getString("OLD_REF_NO"));

        // REFUND carries AMOUNT as a long and the old reference, terminal and transaction date as
        // strings.
        call("icbcPay", "[{action:'REFUND', AMOUNT:5, OLD_REF_NO:'R1', OLD_TERM_NO:'T1', OLD_TRANS_DATE:'20260101'}]");
        Bundle refund = shadowActivity.getNextStartedActivityForResult().intent.getBundleExtra("transData");
        assertEquals(5L, refund.getLong("AMOUNT"));
        assertEquals("20260101", refund.getString("OLD_TRANS_DATE"));
        call("icbcPay", "[{action:'QRREFUND', AMOUNT:5, OLD_QRCODE_ORDER:'Q1', LAST_OF_CARDNO:'1234'}]");
        // The unanswered refund keeps icbcPay busy, just as a purchase does.
        assertNull("busy: refunding", shadowActivity.getNextStartedActivityForResult());
        // Answering on the pay request code frees it for the QRREFUND.
        answer(ICBCPayService.ICBCPAYPAYVERSION, Activity.RESULT_OK, new Intent().putExtra("baseResult", bundle("RESULT", 0L)));
        call("icbcPay", "[{action:'QRREFUND', AMOUNT:5, OLD_QRCODE_ORDER:'Q1', LAST_OF_CARDNO:'1234'}]");
        Bundle qrRefund = shadowActivity.getNextStartedActivityForResult().intent.getBundleExtra("transData");
        assertEquals("Q1", qrRefund.getString("OLD_QRCODE_ORDER"));
        assertEquals("1234", qrRefund.getString("LAST_OF_CARDNO"));

        // START_PRINT uses the devices action and the print request code. data is sent as the
        // IMAGE bytes, and the first ADDITIONAL_PRINT entry refers to it as data IMAGE.
        call("icbcPay", "[{action:'START_PRINT', data:'receipt'}]");
        ShadowActivity.IntentForResult print = shadowActivity.getNextStartedActivityForResult();
        assertEquals(ICBCPayService.ICBCPAYPRINTVERSION, print.requestCode);
        assertEquals("com.icbc.smartpos.transservice.devices", print.intent.getAction());
        Bundle printData = print.intent.getBundleExtra("transData");
        assertEquals("receipt", new String(printData.getByteArray("IMAGE")));
        assertTrue(printData.getStringArrayList("ADDITIONAL_PRINT").get(0).contains("\"data\":\"IMAGE\""));
    }
}
