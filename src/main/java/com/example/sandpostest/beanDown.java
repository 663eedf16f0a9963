/*
 * Holds one decoded transaction response as public strings; sandPosJni.byte2beanDown fills each
 * field from a fixed-width slice of the response bytes.
 */
package com.example.sandpostest;

public class beanDown
{
    public String OperateType;
    public String TransType;
    public String CardType;
    public String ResponseCode;
    public String ResponseMsg;
    public String CashRegNo;
    public String CasherNo;

    public String Amount;
    
    public String SettleNum;
    public String MerchantID;
    public String MerchantName;
    public String TerminalID;
    public String CardNo;
    public String Exp_Date;
    public String BankNo;
    public String TransDate;
    public String TransTime;
    public String Auth_Code;
    public String SysRefNo;
    public String CashTraceNo;

    public String OriginCashTraceNo;
    public String SysTraceNo;
    public String OriginSysTraceNo;
    public String Reserved;

    /**
     * Set by byte2beanDown to all decoded fields joined in layout order, with no separators.
     */
    public String strAll;
    
    
}
