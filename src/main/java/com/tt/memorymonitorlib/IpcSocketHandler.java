/*
 * Wraps a single IBinder in a Parcelable so it can cross an AIDL call, as IpcBind.inputListener
 * takes it. writeToParcel writes the binder as a strong binder and readFromParcel reads it back
 * the same way, so the two must stay in step if fields are added.
 */
package com.tt.memorymonitorlib;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class IpcSocketHandler implements Parcelable {

    private IBinder messageHandler;

    protected IpcSocketHandler(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(messageHandler);
    }

    /**
     * Parcelable needs CREATOR to rebuild instances and arrays on the receiving side.
     */
    public static final Creator<IpcSocketHandler> CREATOR = new Creator<IpcSocketHandler>() {
        @Override
        public IpcSocketHandler createFromParcel(Parcel in) {
            return new IpcSocketHandler(in);
        }

        @Override
        public IpcSocketHandler[] newArray(int size) {
            return new IpcSocketHandler[size];
        }
    };


    public void setMessageHandlerInterface(IBinder messageHandlerInterface) {
        this.messageHandler = messageHandlerInterface;
    }

    public IBinder getMessageHandlerInterface() {
        return this.messageHandler;
    }

    public IpcSocketHandler() {
    }

    /**
     * Public so generated AIDL code can refill an existing instance for out and inout parameters.
     */
    public void readFromParcel(Parcel in) {
        messageHandler = in.readStrongBinder();
    }
}
