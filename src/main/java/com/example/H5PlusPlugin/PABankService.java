/*
 * Bridges a web page to an external bank-card payment app. sendData turns a JSON request into an
 * explicit Intent and starts it for a result, and pbResult turns the returned Intent into a JSON
 * event that is evaluated in the page. Both work through one lazily created shared instance:
 * sendData writes iWebview and bankTypes, and pbResult reads them, so sendData must run before
 * pbResult. toAmount pads amounts to a fixed width, and escapeJs makes payloads fit inside
 * single-quoted JavaScript strings.
 */
package com.example.H5PlusPlugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

public class PABankService {

    /**
     * Action of the most recent request; pbResult reports it back as paytype.
     */
    private String bankTypes;
    /**
     * Page that made the most recent request; every result is sent to it.
     */
    IWebview iWebview;

    private PABankService() {
    }

    static PABankService paBankService;
    /**
     * Request code passed to startActivityForResult, used to match the returning result before it
     * is handed to pbResult.
     */
    public static final int REQUEST_PB_BANK_TYPE = 1003009;

    /**
     * Lazily creates the single instance on the first call and returns that same instance
     * afterwards; no locking is done.
     */
    public static PABankService getInstanceOf() {
        if (paBankService == null) {
            paBankService = new PABankService();
        }
        return paBankService;
    }

    public void sendData(Activity activity, String json, IWebview pWebview) {

        iWebview = pWebview;

        Intent intent = new Intent();
        // An explicit component, so the request goes straight to that one app's activity.
        intent.setComponent(new ComponentName("cn.pingan.national.bankcard.cardinfolink", "cn.pingan.national.bankcard.cardinfolink.MainActivity"));
        JSONObject obj = JSONObject.parseObject(json);
        // A missing action becomes the text "null", which matches no branch. Each branch compares
        // ignoring case, sets transName to the label the bank app expects, and copies only the
        // fields that action needs. An action that matches no branch still launches the app, but
        // without transName.
        bankTypes = format(obj.get("action"));
        //签到
        if (bankTypes.equalsIgnoreCase(BankTypes.SIGN.getType())) {
            intent.putExtra("transName", "签到");
        //消费
        } else if (bankTypes.equalsIgnoreCase(BankTypes.PAY.getType())) {
            intent.putExtra("transName", "消费");
            // Amounts go through toAmount, so "1234" is sent as "000000001234".
            intent.putExtra("amount", toAmount(format(obj.get("amount"))));
            intent.putExtra("thirdOrderNo", format(obj.get("thirdOrderNo")));
        //消费撤销
        } else if (bankTypes.equalsIgnoreCase(BankTypes.CANCELPAY.getType())) {
            intent.putExtra("transName", "消费撤销");
            intent.putExtra("oldTrace", format(obj.get("oldTrace")));
            intent.putExtra("thirdOrderNo", format(obj.get("thirdOrderNo")));
        //消费退货
        } else if (bankTypes.equalsIgnoreCase(BankTypes.RETURNSALE.getType())) {
            intent.putExtra("transName", "退货");
            intent.putExtra("amount", toAmount(format(obj.get("amount"))));
            intent.putExtra("thirdOrderNo", format(obj.get("thirdOrderNo")));
            intent.putExtra("oldReferenceNo", format(obj.get("oldReferenceNo")));
            intent.putExtra("oldDate", format(obj.get("oldDate")));
        //余额查询
        } else if (bankTypes.equalsIgnoreCase(BankTypes.BALANCEENQUIRY.getType())) {
            intent.putExtra("transName", "余额查询");
        //结算
        } else if (bankTypes.equalsIgnoreCase(BankTypes.SETTLE.getType())) {
            intent.putExtra("transName", "结算");
            intent.putExtra("nonePrintInSettle", format(obj.get("nonePrintInSettle")));
        //打印
        } else if (bankTypes.equalsIgnoreCase(BankTypes.PRINT.getType())) {
            intent.putExtra("transName", "打印");
        //初始化打印机
        } else if (bankTypes.equalsIgnoreCase(BankTypes.INITPRINT.getType())) {
            intent.putExtra("transName", "初始化打印机");
        //交易查询
        } else if (bankTypes.equalsIgnoreCase(BankTypes.TRANSCATIONCHANNEL.getType())) {
            intent.putExtra("transName", "交易查询");
        //扫码付消费
        } else if (bankTypes.equalsIgnoreCase(BankTypes.SCANPAY.getType())) {
            intent.putExtra("transName", "扫码付消费");
            intent.putExtra("amount", toAmount(format(obj.get("amount"))));
            intent.putExtra("thirdOrderNo", format(obj.get("thirdOrderNo")));
        //扫码付消费撤销
        } else if (bankTypes.equalsIgnoreCase(BankTypes.CANCELSCANPAY.getType())) {
            intent.putExtra("transName", "扫码付消费撤销");
            intent.putExtra("oldTrace", format(obj.get("oldTrace")));
            intent.putExtra("thirdOrderNo", format(obj.get("thirdOrderNo")));
        //扫码付消费退货
        } else if (bankTypes.equalsIgnoreCase(BankTypes.RETURNSCANPAY.getType())) {
            intent.putExtra("transName", "扫码付消费退货");
            intent.putExtra("amount", toAmount(format(obj.get("amount"))));
            intent.putExtra("thirdOrderNo", format(obj.get("thirdOrderNo")));
            intent.putExtra("oldReferenceNo", format(obj.get("oldReferenceNo")));
        //交易状态查询
        } else if (bankTypes.equalsIgnoreCase(BankTypes.TRANSCATIONSTATUSCHANNEL.getType())) {
            intent.putExtra("transName", "交易状态查询");
            intent.putExtra("oldTransName", format(obj.get("oldTransName")));
            intent.putExtra("oldThirdOrderNo", format(obj.get("oldThirdOrderNo")));
        //第三方打印
        }else if (bankTypes.equalsIgnoreCase(BankTypes.OTHERPRINT.getType())) {
            intent.putExtra("transName", "第三方打印");
            // prtData is always sent as an empty string.
            intent.putExtra("prtData", "");
        }
        // The result comes back asynchronously; the caller must route it, identified by this
        // request code, to pbResult.
        activity.startActivityForResult(intent, REQUEST_PB_BANK_TYPE);
    }

    /**
     * The %s format turns null into "null" and any other object into its toString(), so missing
     * JSON keys yield the text "null" rather than null.
     */
    public static String format(Object obj) {
        return String.format("%1$s", obj);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal; % becomes \u0025 so
    // that a javascript: URL given to loadUrl decodes no percent sequence in it
    static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\u0025");
    }

    //接收平安数据并传递至前台
    public static void pbResult(int resultCode, Intent data) {
        // A missing result Intent is reported to the page as status 404.
        if (data == null) {
            paBankService.iWebview.evalJS("javascript:cb.events.execute('payposlistener','{\"status\":404,\"postype\":\"PINGAN\",\"message\":\"请联系管理员，没有返回任何支付结果！！\"}')");
            return;
        }

        if (paBankService.iWebview != null) {
            // Result code 0 is Activity.RESULT_CANCELED; it is reported as status 500, carrying
            // the app's reason text.
            if (resultCode == 0) {
                // JSON.toJSONString quotes and escapes the reason so it can stand as a JSON value;
                // escapeJs then escapes it again for the enclosing single-quoted literal.
                String message = data.getStringExtra("reason");
                // a cancel without a reason is still sent, with "message":null
                paBankService.iWebview.evalJS("javascript:cb.events.execute('payposlistener','{\"status\":500,\"postype\":\"PINGAN\",\"message\":" + escapeJs(JSON.toJSONString(message)) + "}')");
            } else {
                // Any other result code counts as success with status 200. Each returned extra is
                // added only when present, so absent fields are left out of the JSON rather than
                // sent as null. TERM_NO carries the terminalId extra.
                JSONObject jobj = new JSONObject();
                jobj.put("status", 200);
                jobj.put("paytype", paBankService.bankTypes);
                jobj.put("postype", "PINGAN");
                if (data.getStringExtra("terminalId") != null) {
                    jobj.put("TERM_NO", data.getStringExtra("terminalId"));
                }
                if (data.getStringExtra("traceNo") != null) {
                    jobj.put("traceNo", data.getStringExtra("traceNo"));
                }
                if (data.getStringExtra("referenceNo") != null) {
                    jobj.put("referenceNo", data.getStringExtra("referenceNo"));
                }
                if (data.getStringExtra("cardNo") != null) {
                    jobj.put("cardNo", data.getStringExtra("cardNo"));
                }
                if (data.getStringExtra("payCodeNo") != null) {
                    jobj.put("payCodeNo", data.getStringExtra("payCodeNo"));
                }
                if (data.getStringExtra("date") != null) {
                    jobj.put("date", data.getStringExtra("date"));
                }
                if (data.getStringExtra("time") != null) {
                    jobj.put("time", data.getStringExtra("time"));
                }
                // The whole JSON object is escaped once and passed as the string argument after
                // the payposlistener event name.
                paBankService.iWebview.evalJS("javascript:cb.events.execute('payposlistener','" + escapeJs(jobj.toJSONString()) + "')");
            }
        }
    }

    //金额转换
    String toAmount(String oldamout){
        // Pads with leading zeros to 12 characters. For "1234", the loop runs for i = 1..7, making
        // str eight zeros, which gives "000000001234". An empty string gives twelve zeros. A value
        // of 12 or more characters skips the loop but still gets the single leading "0".
        String str="0";
        for(int i=1;i<12-oldamout.length();i++){
            str+="0";
        }
        return String.format("%1$s%2$s",str,oldamout);
    }

    /**
     * Action names accepted in the request's action field; each type string equals its constant's
     * name.
     */
    public enum BankTypes {
        SIGN("SIGN"),
        PAY("PAY"),
        CANCELPAY("CANCELPAY"),
        RETURNSALE("RETURNSALE"),
        BALANCEENQUIRY("BALANCEENQUIRY"),
        SETTLE("SETTLE"),
        PRINT("PRINT"),
        INITPRINT("INITPRINT"),
        TRANSCATIONCHANNEL("TRANSCATIONCHANNEL"),
        SCANPAY("SCANPAY"),
        CANCELSCANPAY("CANCELSCANPAY"),
        RETURNSCANPAY("RETURNSCANPAY"),
        TRANSCATIONSTATUSCHANNEL("TRANSCATIONSTATUSCHANNEL"),
        OTHERPRINT("OTHERPRINT");

        private final String type;

        BankTypes(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
