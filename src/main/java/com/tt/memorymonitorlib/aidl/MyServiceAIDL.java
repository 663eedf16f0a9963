/*
 * Binder IPC contract with two calls, write(message, type) and inputListener(handler). A client
 * turns an IBinder into this interface with Stub.asInterface, which gives back the local object
 * in-process and a Proxy otherwise. The Proxy packs arguments into a Parcel headed by the
 * descriptor and transacts; the service-side Stub.onTransact unpacks them in the same order and
 * calls the implementation. The IpcSocketHandler argument travels both ways: the stub writes it
 * back into the reply and the proxy copies it into the caller's object.
 */
package com.tt.memorymonitorlib.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tt.memorymonitorlib.IpcSocketHandler;

public interface MyServiceAIDL extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements MyServiceAIDL
    {
        private static final String DESCRIPTOR = "com.tt.memorymonitorlib.aidl.MyServiceAIDL";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.tt.memorymonitorlib.aidl.MyServiceAIDL
         * interface, generating a proxy if needed.
         */
        public static MyServiceAIDL asInterface(IBinder obj)
        {
            // A null binder yields null rather than a proxy.
            if ((obj==null)) {
                return null;
            }
            // Finds the Stub registered by attachInterface when the binder lives in this process,
            // so local calls skip marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof MyServiceAIDL))) {
                return ((MyServiceAIDL)iin);
            }
            return new MyServiceAIDL.Stub.Proxy(obj);
        }
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers a descriptor query with the descriptor string.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_write:
                {
                    // Checks the token the proxy wrote with writeInterfaceToken; a mismatch throws
                    // SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Strings are read in the order the proxy wrote them: message first, then
                    // type.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.write(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_inputListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IpcSocketHandler _arg0;
                    // An int flag precedes the handler: 0 means the caller passed null, non-zero
                    // means a parcelled handler follows.
                    if ((0!=data.readInt())) {
                        _arg0 = IpcSocketHandler.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.inputListener(_arg0);
                    reply.writeNoException();
                    // The handler is written back after the call so the proxy can copy any changes
                    // into the caller's object; the flag again marks null.
                    if ((_arg0!=null)) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Both sides must agree on these codes: write is FIRST_CALL_TRANSACTION and inputListener
         * the one after it.
         */
        static final int TRANSACTION_write = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_inputListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static class Proxy implements MyServiceAIDL
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override
            public void write(String message, String type) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first so the stub's enforceInterface check passes.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    _data.writeString(type);
                    // Flags 0 make this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_write, _data, _reply, 0);
                    // Rethrows any exception the service side recorded in the reply.
                    _reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void inputListener(IpcSocketHandler ipcSocketHandler) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same null flag convention as the stub reads.
                    if ((ipcSocketHandler!=null)) {
                        _data.writeInt(1);
                        ipcSocketHandler.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_inputListener, _data, _reply, 0);
                    _reply.readException();
                    // The stub sends 1 only when it received a non-null handler, which happens
                    // only when the caller passed one, so readFromParcel runs on a real object.
                    if ((0!=_reply.readInt())) {
                        ipcSocketHandler.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    public void write(String message, String type) throws RemoteException;
    public void inputListener(IpcSocketHandler ipcSocketHandler)throws RemoteException;
}
