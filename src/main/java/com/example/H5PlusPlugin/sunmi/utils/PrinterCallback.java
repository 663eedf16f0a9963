/*
 * Declares a callback that is handed a result string and can return a string result.
 */
package com.example.H5PlusPlugin.sunmi.utils;

public interface PrinterCallback {
    public String getResult();
    public void onReturnString(String result);
}
