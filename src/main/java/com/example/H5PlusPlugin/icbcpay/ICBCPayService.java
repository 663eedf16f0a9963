/*
 * Bridges a hybrid web page to an external bank payment app on a smart POS terminal. `execute`
 * picks an action, builds an `Intent` carrying a `ctrlData` bundle and a `transData` bundle, and
 * launches it with `startActivityForResult`. The host activity must pass each activity result back
 * into `handleResult`. That method turns the returned bundles into JSON and calls
 * `cb.events.execute` in the web view stored by `setWebView`. Two static flags allow only one
 * payment or refund and only one scan at a time. These flags are cleared by the result handlers or
 * by launch failures.
 */
package com.example.H5PlusPlugin.icbcpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ICBCPayService {
	private static final String TAG = "ICBCPayService";
	/**
	 * `ICBCPAYPAYVERSION` and the constants after it serve as request codes. `handleResult` and
	 * `setStatus` route results by comparing against them, so each launch must use the matching
	 * code.
	 */
	public static int ICBCPAYVERSION = 10020111;
	public static int ICBCPAYPAYVERSION = 1002011101;
	public static int ICBCPAYSCANVERSION = 1002011102;
	public static int ICBCPAYPRINTVERSION = 1002011103;
	public static int ICBCPAYQUERYVERSION = 1002011104;
	public static int ICBCPAYMEMBERSCANVERSION = 1002011105;
	/**
	 * This is set when a scan launches and cleared by `handleScanResult` or `setStatus`; while it
	 * is set, further scans are refused.
	 */
	private static AtomicBoolean cameraUsed = new AtomicBoolean(false);
	/**
	 * This is set by purchase, refund and QR refund. It stays set through a result-9 follow-up
	 * query and is cleared only when a final pay or query result arrives, or on error.
	 */
	private static AtomicBoolean bpaying = new AtomicBoolean(false);
	private static ICBCPayService icbcPayService = new ICBCPayService();
	private final String ICBCPAY_PACKAGENAME = "com.icbc.smartpos.bankpay";
	private final String PAYACITON = "com.icbc.smartpos.transservice.startTrans";
	private final String PRINTACITON = "com.icbc.smartpos.transservice.devices";
	private final String SCANACTION = "com.icbc.smartpos.transservice.devices";
	private final String MULTI_PURCHASE = "MULTI_PURCHASE";
	private final String REFUND = "REFUND";
	private final String POS_VOID = "POS_VOID";
	private final String QRREFUND = "QRREFUND";
	private final String QUERY_TRANS_REC = "QUERY_TRANS_REC";
	private final String START_PRINT = "START_PRINT";
	private final String START_SCAN = "START_SCAN";
	private final String START_MEMBER_SCAN = "START_MEMBER_SCAN"; // 会员扫码功能

	/**
	 * Every callback writes through this web view, so it must be set before any result arrives;
	 * otherwise the `loadUrl` calls throw.
	 */
	private IWebview pWebviews;

	private Long LOWESTVERSIONCODE = 1020100L;

	private ICBCPayService() {

	}

	public static ICBCPayService getInstance() {
		return icbcPayService;
	}

	public void setWebView(IWebview pWebviews) {
		this.pWebviews = pWebviews;
	}

	/**
	 * An unknown or missing `action` falls through without launching anything and without any
	 * callback.
	 */
	public void execute(Activity activity, Map<String, Object> params) throws Exception { // 判断是什么交易
		if (params.get("action") != null) {
			String action = params.get("action").toString();
			switch (action) {
				case MULTI_PURCHASE:
					doPay(activity, params);
					break;
				case POS_VOID:
					doVoid(activity, params);
					break;
				case REFUND:
					doRefund(activity, params);
					break;
				case QUERY_TRANS_REC:
					doQueryTransRec(activity, params);
					break;
				case QRREFUND:
					doQRRefund(activity, params);
					break;
				case START_PRINT:
					doPrint(activity, params);
					break;
				case START_SCAN:
					doScan(activity, ICBCPAYSCANVERSION);
					break;
				case START_MEMBER_SCAN:
					doScan(activity, ICBCPAYMEMBERSCANVERSION);
					break;
				default:
					break;
			}
		}
	}

	public void doPay(Activity activity, Map<String, Object> params) throws Exception {
		try {
			// A busy flag makes a second purchase only log and return, with no callback to the
			// page.
			if (bpaying.compareAndSet(false, true)) {
				if(!checkParams(params)){
					throw new Exception("调用工银收单前出错，入参不合法！");
				}
				Intent intent = new Intent();
				intent.setAction(PAYACITON);
				intent.putExtra("transType", MULTI_PURCHASE);
				intent.putExtra("ctrlData", buildCtrlData(params));
				intent.putExtra("transData", buildPayTransData(params));
				Log.i("", "icbcpay params:" + JSON.toJSONString(params));
				activity.startActivityForResult(intent, ICBCPAYPAYVERSION);
			} else {
				Log.e(TAG, "正在支付，请稍后重试！");
			}
		} catch (Exception e) {
			bpaying.set(false);
			Log.e(TAG, "支付异常：" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Void does not take the busy flag, but it uses the pay request code, so its result goes
	 * through `handlePayResult`.
	 */
	public void doVoid(Activity activity, Map<String, Object> params) throws Exception { // 撤销交易
		if(checkParams(params)){
			Intent intent = new Intent();
			intent.setAction(PAYACITON);
			intent.putExtra("transType", POS_VOID);
			intent.putExtra("ctrlData", buildCtrlData(params));
			intent.putExtra("transData", buildVoidTransData(params));
			activity.startActivityForResult(intent, ICBCPAYPAYVERSION);
		}
	}

	public void doQRRefund(Activity activity, Map<String, Object> params) throws Exception {
		if (bpaying.compareAndSet(false, true)) {
			try {
				if(checkParams(params)){
					Intent intent = new Intent();
					intent.setAction(PAYACITON);
					intent.putExtra("transType", QRREFUND);
					intent.putExtra("ctrlData", buildCtrlData(params));
					intent.putExtra("transData", buildQRRefundTransData(params));
					activity.startActivityForResult(intent, ICBCPAYPAYVERSION);
				}
			} catch (Exception e) {
				bpaying.set(false);
				Log.e(TAG, "二维码退款异常：" + e.getMessage());
				throw e;
			}

		} else {
			Log.e(TAG, "正在退款(二维码)，请稍后重试！");
		}
	}

	public void doRefund(Activity activity, Map<String, Object> params) throws Exception { // 退款
		if (bpaying.compareAndSet(false, true)) {
			try {
				if(checkParams(params)){
					Intent intent = new Intent();
					intent.setAction(PAYACITON);
					intent.putExtra("transType", REFUND);
					intent.putExtra("ctrlData", buildCtrlData(params));
					intent.putExtra("transData", buildRefundTransData(params));
					activity.startActivityForResult(intent, ICBCPAYPAYVERSION);
				}
			} catch (Exception e) {
				bpaying.set(false);
				Log.e(TAG, "退款异常：" + e.getMessage());
				throw e;
			}
		} else {
			Log.e(TAG, "正在退款，请稍后重试！");
		}
	}

	/**
	 * This is also called from `handlePayResult` when a purchase returns `RESULT` 9. In that case
	 * `params` holds only `OLD_TRANS_SEQUENCE`, and the pay flag stays set until this query's
	 * result clears it.
	 */
	public void doQueryTransRec(Activity activity, Map<String, Object> params) throws Exception { // 查询交易
		if(checkParams(params)){
			Intent intent = new Intent();
			intent.setAction(PAYACITON);
			intent.putExtra("transType", QUERY_TRANS_REC);
			intent.putExtra("ctrlData", buildCtrlData(params));
			intent.putExtra("transData", buildQueryTransRecTransData(params));
			activity.startActivityForResult(intent, ICBCPAYQUERYVERSION);
		}
	}

	public void doPrint(Activity activity, Map<String, Object> params) throws Exception { // 打印
		Intent intent = new Intent();
		intent.setAction(PRINTACITON);
		intent.putExtra("transType", START_PRINT);
		intent.putExtra("ctrlData", buildCtrlData(params));
		intent.putExtra("transData", buildPrintTransData(params));
		activity.startActivityForResult(intent, ICBCPAYPRINTVERSION);
	}

	/**
	 * A code of 0 falls back to the plain scan code. The member-scan code makes the result go to
	 * the member scan listener instead.
	 */
	public void doScan(Activity activity, int opertionCode) throws Exception { // 扫码
		Intent intent = new Intent();
		intent.setAction(SCANACTION);
		// Scan uses the same action as print and is told apart by a `cmd` extra rather than
		// `transType`.
		intent.putExtra("cmd", START_SCAN);
		// An empty map gives every scan a freshly generated order number from `buildCtrlData`.
		Map<String, Object> params = new HashMap<>();
		intent.putExtra("ctrlData", buildCtrlData(params));
		intent.putExtra("transData", buildScanTransData());
		if (cameraUsed.compareAndSet(false, true)) {
			try {
				activity.startActivityForResult(intent,
						opertionCode == 0 ? ICBCPAYSCANVERSION : opertionCode);
			} catch (Exception e) {
				cameraUsed.set(false);
				Log.e(TAG, "调用扫码异常：" + e.getMessage());
				throw e;
			}
		} else {
			Log.e(TAG, "摄像头被占用，请稍后重试！");
		}

	}

	private Bundle buildScanTransData() { // 构建扫码参数
		Bundle bundle = new Bundle();
		bundle.putLong("CAMERA_ID", 1L);
		bundle.putLong("TIME_OUT", 30L);
		bundle.putString("UP_PROMPT", "请扫码");
		bundle.putString("DOWN_PROMPT", "将二维码/条码放入框内，即可自动扫码");
		return bundle;
	}

	private Bundle buildPrintTransData(Map<String, Object> params) { // 打印数据组装
		Bundle bundle = new Bundle();
		// A null `data` entry throws at `getBytes`, and `doPrint` has no catch. The bytes use the
		// platform default charset.
		String printData = (String) params.get("data");
		ArrayList<String> list = new ArrayList<String>();
		// The layout's `data` value names the bundle key "IMAGE" set below, so the two must stay
		// identical.
		String printJson = "{\"image\":{\"offset\":0,\"width\":220,\"height\":220,\"data\":\"IMAGE\"}}";
		list.add(printJson) ;
		byte[] datas = printData.getBytes();
		bundle.putByteArray("IMAGE", datas);
		bundle.putStringArrayList("ADDITIONAL_PRINT", list);
		return bundle;
	}

	private boolean checkVersionCode() throws Exception {
		return false;
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private Long getVersionCode(Context context) throws Exception {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		Long versioncode=0L;
		try {
			packageInfo = packageManager.getPackageInfo(ICBCPAY_PACKAGENAME, 0);
			versioncode = packageInfo.getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versioncode;
	}

	private Bundle buildCtrlData(Map<String, Object> params) throws Exception {
		Bundle ctrlData = new Bundle(); // 控制参数
		ctrlData.putString("APP_NAME", "友零售");
		ctrlData.putLong("BANKPAY_VER", 1011000L);
		// When the caller gives no order number, a UUID without dashes (32 hex characters) is
		// generated and written back into `params`. A caller reusing the same map therefore
		// resends the same number.
		if (params.get("EXT_ORDER_NO") == null) {
			String orderNo = UUID.randomUUID().toString().replace("-", "");
			params.put("EXT_ORDER_NO", orderNo);
		}
		ctrlData.putString("EXT_ORDER_NO", params.get("EXT_ORDER_NO").toString());
		ctrlData.putBoolean("IS_UNIQUE", true);
		return ctrlData;
	}

	private Bundle buildPayTransData(Map<String, Object> params) throws Exception {
		Bundle transData = new Bundle(); // 交易参数
		transData.putLong("AMOUNT", Long.valueOf(params.get("AMOUNT").toString()));
		return transData;
	}

	private Bundle buildVoidTransData(Map<String, Object> params) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("OLD_REF_NO", params.get("OLD_REF_NO").toString());
		return bundle;
	}

	private Bundle buildRefundTransData(Map<String, Object> params) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putLong("AMOUNT", Long.valueOf(params.get("AMOUNT").toString()));
		bundle.putString("OLD_REF_NO", params.get("OLD_REF_NO").toString());
		bundle.putString("OLD_TERM_NO", params.get("OLD_TERM_NO").toString());
		bundle.putString("OLD_TRANS_DATE", params.get("OLD_TRANS_DATE").toString());
		return bundle;
	}

	public Bundle buildQRRefundTransData(Map<String, Object> params) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putLong("AMOUNT", Long.valueOf(params.get("AMOUNT").toString()));
		bundle.putString("OLD_QRCODE_ORDER", params.get("OLD_QRCODE_ORDER").toString());
		bundle.putString("LAST_OF_CARDNO", params.get("LAST_OF_CARDNO").toString());
		return bundle;
	}

	private Bundle buildQueryTransRecTransData(Map<String, Object> params) throws Exception {
		Bundle bundle = new Bundle();
		if (params.get("OLD_EXT_ORDER_NO") != null) {
			bundle.putString("OLD_EXT_ORDER_NO", params.get("OLD_EXT_ORDER_NO").toString());
		}
		if (params.get("OLD_TRANS_SEQUENCE") != null) {
			bundle.putString("OLD_TRANS_SEQUENCE", params.get("OLD_TRANS_SEQUENCE").toString());
		}
		if (params.get("OLD_REF_NO") != null) {
			bundle.putString("OLD_REF_NO", params.get("OLD_REF_NO").toString());
		}
		return bundle;
	}

	private boolean checkParams(Map<String, Object> params) throws Exception {
		return true;
	}

	/**
	 * Request codes other than pay, query and the two scans are ignored when data is present; this
	 * includes print results.
	 */
	public void handleResult(Activity activity, Intent resultData, int requestCode) {
		try {
			// A null result (for example, the user backed out) releases the matching flag and
			// reports a generic error on `payposlistener`. This also happens for scans.
			if(resultData != null){
				if (requestCode == ICBCPAYPAYVERSION) {// 处理支付，撤销，退款
					Bundle baseResult = resultData.getBundleExtra("baseResult");
					Map<String, Object> resultMap = new HashMap<>();
					resultMap.put("postype", "icbcpay");
					if (baseResult != null){
						handlePayResult(activity,resultData, resultMap);
					} else{
						setStatus(requestCode);
						handleErrResult();
					}

				} else if (requestCode == ICBCPAYQUERYVERSION) { // 处理交易查询
					Map<String, Object> resultMap = new HashMap<>();
					resultMap.put("postype", "icbcpay");
					handleQueryResult(resultData, resultMap);
				} else if (requestCode == ICBCPAYSCANVERSION || requestCode==ICBCPAYMEMBERSCANVERSION) { // 处理扫码
					handleScanResult(resultData, requestCode);
				}
			}else{
				Log.e(TAG, "工行接口返回数据为空！");
				setStatus(requestCode);
				handleErrResult();
			}
		} catch (Exception e) {
			setStatus(requestCode);
			Log.e(TAG, "处理返回结果异常：" + e.getMessage());
			handleErrResult();
		}

	}

	/**
	 * The query code also clears the pay flag, because a result-9 purchase keeps the flag set
	 * until its follow-up query returns. The print code clears nothing.
	 */
	private void setStatus(int operationCode){ // 设置状态
		if(operationCode == ICBCPAYSCANVERSION || operationCode == ICBCPAYMEMBERSCANVERSION){
			cameraUsed.set(false);
		}else if(operationCode == ICBCPAYPAYVERSION || operationCode == ICBCPAYQUERYVERSION){
			bpaying.set(false);
		}

	}

	private void handleErrResult(){
		Map<String, Object> result = new HashMap<>();
		result.put("RESULT", 1);
		result.put("DESCRIPTION", "工行App未返回任何结果！");
		pWebviews.loadUrl("javascript:cb.events.execute('payposlistener','" + escapeJsString(JSON.toJSONString(result)) + "')");
	}

	private void handlePayResult(Activity activity, Intent resultData, Map<String, Object> resultMap) throws Exception {
		Bundle baseResult = resultData.getBundleExtra("baseResult");
		Bundle extraInfo = resultData.getBundleExtra("extraInfo");
		Bundle transRsult = resultData.getBundleExtra("transResult");
		// `getLong` yields 0 when the key is absent, so a result without `RESULT` is treated as
		// final, not as pending.
		Long result = baseResult.getLong("RESULT");
		Log.i(TAG, "支付接口返回数据:" + resultData.toString());
		if (result != 9) {
			bpaying.set(false);
		}
		// The first 9 starts a query by the returned `TRANS_SEQUENCE` instead of notifying the
		// page. The page hears about the purchase only through that query's result.
		if (result == 9) { // 结果为9时查询原交易
			Map<String, Object> params = new HashMap<>();
			params.put("OLD_TRANS_SEQUENCE", baseResult.getString("TRANS_SEQUENCE"));
			doQueryTransRec(activity, params);
		} else {
			// Each bundle is copied key by key into a map so that fastjson can serialize it.
			// `extraInfo` appears to the page under the key "extralInfo".
			Set<String> keys1 = baseResult.keySet();
			Map<String, Object> baseResultMap = new HashMap<>();
			for (String key : keys1) {
				baseResultMap.put(key, baseResult.get(key));
			}
			resultMap.put("baseResult", baseResultMap);
			if (transRsult != null) {
				Set<String> keys = transRsult.keySet();
				Map<String, Object> transResultMap = new HashMap<>();
				for (String key : keys) {
					transResultMap.put(key, transRsult.get(key));
				}
				resultMap.put("transResult", transResultMap);
			}

			if (extraInfo != null) {
				Set<String> keys2 = extraInfo.keySet();
				Map<String, Object> extralInfoMap = new HashMap<>();
				for (String key : keys2) {
					extralInfoMap.put(key, extraInfo.get(key));
				}
				resultMap.put("extralInfo", extralInfoMap);
			}
			pWebviews.loadUrl(
					"javascript:cb.events.execute('" + "payposlistener" + "','" + escapeJsString(JSON.toJSONString(resultMap)) + "')");
		}
	}

	public void handleScanResult(Intent resultData, int opertationCode) throws Exception {
		String interfaceName = "icbcSacnlistener";
		if(opertationCode == ICBCPAYMEMBERSCANVERSION){
			interfaceName = "icbcMemberSacnlistener";
		}
		// The camera flag is released before anything is read, so a parse failure below cannot
		// leave scanning blocked.
		cameraUsed.set(false);
		String barCode = resultData.getStringExtra("BARCODE");
		String description = resultData.getStringExtra("DESCRIPTION");
		// A missing `RESULT` defaults to 0, so a non-null barcode without a result code counts as
		// success.
		Long result = resultData.getLongExtra("RESULT", 0l);
		Map<String, String> returnData = new HashMap<>();
		if(result == 0l && barCode != null) {
			// Multi-line scans are joined with commas; for example, "A\r\nB" becomes "A,B".
			if(barCode.contains("\r\n")){
				barCode = barCode.replace("\r\n", ",");
			}
			returnData.put("result", "0");// 0为成功 1为失败
			returnData.put("barCode", barCode);
			pWebviews.loadUrl("javascript:cb.events.execute('" + interfaceName + "','" + escapeJsString(JSON.toJSONString(returnData)) + "')");
		} else {
			returnData.put("result", "1");// 0为成功 1为失败
			returnData.put("description", description);
			pWebviews.loadUrl("javascript:cb.events.execute('" + interfaceName + "','" + escapeJsString(JSON.toJSONString(returnData)) + "')");
		}

	}

	// 转义后才能放入JS单引号字符串；% 写成 \u0025，loadUrl 不会把它当作百分号转义解码
	private String escapeJsString(String text) {
		// Backslashes are doubled first so that the backslashes added for quotes and percent signs
		// are not doubled again. For example, it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\u0025");
	}

	public void handleQueryResult(Intent resultData, Map<String, Object> resultMap) throws Exception {
		bpaying.set(false);
		Map<String, Object> baseResultMap = new HashMap<>();
		// This fixed success entry with `TRANS_TYPE` `QUERY_TRANS_REC` lets the `payposlistener`
		// page tell query replies apart from pay replies. The app's own outcome is the top-level
		// `RESULT`, which defaults to 1 when absent.
		baseResultMap.put("RESULT", 0);
		baseResultMap.put("TRANS_TYPE", "QUERY_TRANS_REC");
		resultMap.put("baseResult", baseResultMap);
		resultMap.put("RESULT", resultData.getLongExtra("RESULT", 1));
		resultMap.put("DESCRIPTION", resultData.getStringExtra("DESCRIPTION"));
		resultMap.put("OLD_TRANS_TYPE", resultData.getStringExtra("OLD_TRANS_TYPE"));
		resultMap.put("APP_PACKAGE", resultData.getStringExtra("APP_PACKAGE"));

		Bundle OLD_CTRL_DATA = resultData.getBundleExtra("OLD_CTRL_DATA");
		if (OLD_CTRL_DATA != null) {
			resultMap.put("OLD_CTRL_DATA", transBundle2Map(OLD_CTRL_DATA));
		}

		Bundle OLD_TRANS_DATA = resultData.getBundleExtra("OLD_TRANS_DATA");
		if (OLD_TRANS_DATA != null) {
			resultMap.put("OLD_TRANS_DATA", transBundle2Map(OLD_TRANS_DATA));
		}

		Bundle OLD_BASE_RESULT = resultData.getBundleExtra("OLD_BASE_RESULT");
		if (OLD_BASE_RESULT != null) {
			resultMap.put("OLD_BASE_RESULT", transBundle2Map(OLD_BASE_RESULT));
		}

		Bundle OLD_TRANS_RESULT = resultData.getBundleExtra("OLD_TRANS_RESULT");
		if (OLD_TRANS_RESULT != null) {
			resultMap.put("OLD_TRANS_RESULT", transBundle2Map(OLD_TRANS_RESULT));
		}

		Bundle OLD_EXTRA_INFO = resultData.getBundleExtra("OLD_EXTRA_INFO");
		if (OLD_EXTRA_INFO != null) {
			resultMap.put("OLD_EXTRA_INFO", transBundle2Map(OLD_EXTRA_INFO));
		}
		pWebviews.loadUrl("javascript:cb.events.execute('payposlistener','" + escapeJsString(JSON.toJSONString(resultMap)) + "')");
	}

	/**
	 * The copied keys are nested under "extralInfo". For example, `OLD_BASE_RESULT` reaches the
	 * page as `{"extralInfo":{...}}`, and a null bundle gives an empty map.
	 */
	private Map<String, Object> transBundle2Map(Bundle bundleData) {
		Map<String, Object> resultMap = new HashMap<>();
		if (bundleData != null) {
			Set<String> keys2 = bundleData.keySet();
			Map<String, Object> extralInfoMap = new HashMap<>();
			for (String key : keys2) {
				extralInfoMap.put(key, bundleData.get(key));
			}
			resultMap.put("extralInfo", extralInfoMap);
		}
		return resultMap;
	}
}
