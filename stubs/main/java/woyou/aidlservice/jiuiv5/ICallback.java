// Stand-in for the Sunmi printer's AIDL callback (woyou.aidlservice.jiuiv5.ICallback, from Sunmi's
// printer library, which no registry serves): the interface and its Stub, with the members the app uses.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface
{
    public static abstract class Stub extends Binder implements ICallback
    {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
    public void onRunResult(boolean isSuccess) throws RemoteException;
    public void onReturnString(String result) throws RemoteException;
    public void onRaiseException(int code, String msg) throws RemoteException;
}
