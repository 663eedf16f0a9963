/*
 * Serializable holder for one string key and one string value, read and written through plain
 * getters and setters; both fields stay null until set.
 */
package com.example.H5PlusPlugin.sunmi;

import java.io.Serializable;

public class BCObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    public void setKey(String key) {
        this.key = key;
    }
    public String getKey() {
        return this.key;
    }

    private String val1;
    public void setVal1(String val1) {
        this.val1 = val1;
    }
    public String getVal1() {
        return this.val1;
    }
}
