package com.example.sandpostest;

/**
 * Fields of a request record packed by sandPosJni.beanUp2byte, each already at its exact width.
 */
public class beanUp
{
    public String OperateType;
    public String TransType;
    public String CardType;
    public String CashRegNo;
    public String CasherNo;
    public String Amount;
    public String CashTraceNo;
    public String OriginTrace;
    public String Reserved;
}
