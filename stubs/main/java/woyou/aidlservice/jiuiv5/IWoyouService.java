// Stand-in for the Sunmi printer's AIDL service interface (woyou.aidlservice.jiuiv5.IWoyouService, from
// Sunmi's printer library, which no registry serves): the interface and its Stub, with the calls the app
// makes. The printer service runs in this process here, so asInterface hands back its Stub itself.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface
{
    public static abstract class Stub extends Binder implements IWoyouService
    {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static IWoyouService asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            return (IWoyouService) obj.queryLocalInterface(DESCRIPTOR);
        }
        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
    public String getServiceVersion() throws RemoteException;
    public void printerInit(ICallback callback) throws RemoteException;
    public void printerSelfChecking(ICallback callback) throws RemoteException;
    public void printText(String text, ICallback callback) throws RemoteException;
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;
    public void lineWrap(int n, ICallback callback) throws RemoteException;
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException;
}
