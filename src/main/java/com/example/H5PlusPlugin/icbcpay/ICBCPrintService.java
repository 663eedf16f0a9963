/*
 * Holds only a printer action string; it has no methods and no callers.
 */
package com.example.H5PlusPlugin.icbcpay;

public class ICBCPrintService {
    private final String PAYACITON = "com.icbc.smartpos.bankpay.device.printer";

    public ICBCPrintService() {

    }
}
