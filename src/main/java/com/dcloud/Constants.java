package com.dcloud;

public class Constants {
    /**
     * Tags a string handed to the JavaScript side (see JavaToJavascript).
     */
    public enum TransType {
    }
}
