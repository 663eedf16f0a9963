/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.example.H5PlusPlugin.icbcpay;

public class ICBCRefundService {
}
