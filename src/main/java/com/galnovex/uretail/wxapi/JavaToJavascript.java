/*
 * Declares one callback that takes a string payload together with a Constants.TransType tag.
 */
package com.galnovex.uretail.wxapi;

import com.dcloud.Constants;

public interface JavaToJavascript {
	void transToJS(String obj,Constants.TransType type);
}
