/*
 * Checks two binder paths under Robolectric. The first test forces MyServiceAIDL calls through the
 * Proxy, so each argument is written into a Parcel and read back by the Stub. It also checks that
 * an IpcSocketHandler arrives as a new object still holding the same IBinder. The second test
 * sends IpcMessageBinder's log transaction with two interface tokens and checks that only the
 * expected token gets a log line.
 */
package com.tt.memorymonitorlib.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.H5PlusPlugin.auxiliary.IpcMessageBinder;
import com.tt.memorymonitorlib.IpcSocketHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** MyServiceAIDL's calls parcelled through Proxy and Stub, with IpcSocketHandler's binder; IpcMessageBinder. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceAIDLTest {

    @Test
    public void proxyCallsReachTheStubAndKeepTheHandlersBinder() throws Exception {
        final List<Object> received = new ArrayList<>();
        MyServiceAIDL.Stub stub = new MyServiceAIDL.Stub() {
            @Override
            public void write(String message, String type) throws RemoteException {
                received.add(type + ":" + message);
            }

            @Override
            public void inputListener(IpcSocketHandler ipcSocketHandler) throws RemoteException {
                received.add(ipcSocketHandler);
            }
        };
        // as a binder of another process: no local interface, so asInterface gives the Proxy
        stub.attachInterface(null, null);
        MyServiceAIDL proxy = MyServiceAIDL.Stub.asInterface(stub);
        // If asInterface had returned the stub itself, the calls below would skip parcelling, and
        // the test would prove nothing about marshalling.
        assertNotSame(stub, proxy);

        proxy.write("paper low", "ConsoleLog");
        IBinder binder = new Binder();
        IpcSocketHandler handler = new IpcSocketHandler();
        handler.setMessageHandlerInterface(binder);
        proxy.inputListener(handler);

        assertEquals("ConsoleLog:paper low", received.get(0));
        IpcSocketHandler remote = (IpcSocketHandler) received.get(1);
        // A distinct object shows the handler was rebuilt from the Parcel; the same binder shows
        // the IBinder crossed as a reference, which within one process comes back as the very same
        // object.
        assertNotSame(handler, remote);
        assertSame(binder, remote.getMessageHandlerInterface());
        // Writing the handler into the Parcel leaves the caller's own handler unchanged.
        assertSame(binder, handler.getMessageHandlerInterface());
    }

    @Test
    public void ipcMessageBinderAnswersOnlyCallersOfItsInterface() throws Exception {
        IpcMessageBinder binder = new IpcMessageBinder();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // This is the token the binder answers; the logged text, double spaces included, must
        // match exactly.
        data.writeInterfaceToken("com.example.test4.IApp");
        assertTrue(binder.transact(IpcMessageBinder.LOG_TRANSACTION, data, reply, 0));
        // readException throws if the transaction wrote an exception into the reply; here it must
        // return quietly.
        reply.readException();
        assertEquals("Called  from  other side", ShadowLog.getLogsForTag("App").get(0).msg);

        data = Parcel.obtain();
        reply = Parcel.obtain();
        data.writeInterfaceToken("com.example.other.IApp");
        binder.transact(IpcMessageBinder.LOG_TRANSACTION, data, reply, 0);
        try {
            // The refusal is expected as a SecurityException written into the reply, rethrown
            // here, rather than thrown out of transact.
            reply.readException();
            fail("a caller of another interface is refused");
        } catch (SecurityException expected) {
        }
        // Still one line under the App tag: the refused call logged nothing.
        assertEquals(1, ShadowLog.getLogsForTag("App").size());
    }
}
