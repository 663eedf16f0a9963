// Stand-in for Landi's eptapi SDK (com.landicorp.android.eptapi): the exception a request to the
// device throws when the device service refuses it. The printer stand-in never refuses.
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {
}
