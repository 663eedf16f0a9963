// Part of the stand-in host (Robolectric plays Android here): binds services as Android would.
// A bind to one of the app's services, or to the Sunmi printer's action, creates that service in
// this process, hands its onBind binder to the connection on the main looper, and unbind takes it
// down again. Other binds go to Robolectric's own handling.
package com.galnovex.uretail.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl {
    static final String SUNMI_PRINTER_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final Map<ServiceConnection, Bound> bound = new HashMap<>();

    private static class Bound {
        final Service service;
        final Intent intent;

        Bound(Service service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }
    }

    @Implementation
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        Class<? extends Service> serviceClass = serviceFor(intent);
        if (serviceClass == null) {
            return super.bindService(intent, connection, flags);
        }
        final Service service = Robolectric.buildService(serviceClass, intent).create().get();
        final IBinder binder = service.onBind(intent);
        bound.put(connection, new Bound(service, intent));
        final ComponentName name = new ComponentName(service, serviceClass);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        Bound b = bound.remove(connection);
        if (b == null) {
            super.unbindService(connection);
            return;
        }
        b.service.onUnbind(b.intent);
        b.service.onDestroy();
    }

    @Resetter
    public static void reset() {
        bound.clear();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceFor(Intent intent) {
        if (SUNMI_PRINTER_ACTION.equals(intent.getAction())) {
            return SunmiPrinterService.class;
        }
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            return Service.class.isAssignableFrom(c) ? (Class<? extends Service>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
