/*
 * A Binder that serves one call from another process: LOG_TRANSACTION checks the caller's
 * interface token, writes an error log entry and replies with no exception. Other codes go to
 * Binder's default handling.
 */
package com.example.H5PlusPlugin.auxiliary;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

public class IpcMessageBinder extends Binder {
    public static final int LOG_TRANSACTION = FIRST_CALL_TRANSACTION;
    String descriptor="com.example.test4.IApp";
    private static final String TAG = "App";
    public  void log(){
        Log.e(TAG, "Called  from  other side");
    }
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code){
            case LOG_TRANSACTION:
                // The caller must first write this same descriptor with writeInterfaceToken, or
                // enforceInterface throws SecurityException.
                data.enforceInterface(descriptor);//验证请求
                log();//业务
                reply.writeNoException();
                return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

}
