/*
 * Links a web view to a bound background service through Messengers. bindSystemInfoService stores
 * the web view, installs a chrome client if the application has none for it, and binds the
 * service. On connection, the service Messenger is kept and a first message is sent so the service
 * learns where to reply. Replies reach the page's JavaScript as events, and
 * unBindSystemInfoService unbinds and clears the chrome client.
 */
package com.example.H5PlusPlugin.auxiliary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.HBuilder.integrate.webview.CusWebChromeClient;
import com.dcloud.App;
import com.tt.memorymonitorlib.CollectionInfoService;
import com.tt.memorymonitorlib.util.ProcessUtil;

import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

public class RemoteIpcService {
    boolean isBindService = false;
    String msgService;
    Context pContext;
    /**
     * Null until the first connection; while it is null, sendClientToSever drops messages without
     * notice.
     */
    private Messenger mService;
    IWebview iWebview;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The flag turns true once bindService succeeds; only unbind clears it, since the binding
            // outlives a disconnect (Android connects again when the service restarts).
            isBindService = true;
            mService = new Messenger(iBinder);
            // Both fields are null here; the message matters for its replyTo, which gives the
            // service messengerClient to answer on.
            sendClientToSever(null, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public RemoteIpcService(Context context) {
        this.pContext = context;
    }

    /**
     * A Handler built with no Looper uses the constructing thread's looper, so this object must be
     * created on a thread that has one, and replies are handled there.
     */
    private final Messenger messengerClient = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msgService = msg.getData().getString("msg");
            Log.i("messenger", "接收到服务端的消息--" + msgService);
            // Replies that arrive while iWebview is null are only logged.
            if (iWebview != null) {
                // the message is passed as an escaped JS string literal, % as \u0025 so that loadUrl
                // decodes no percent sequence in it
                iWebview.loadUrl("javascript:cb.events.execute('systeminfos',"
                        + JSONObject.quote(String.valueOf(msgService)).replace("%", "\\u0025") + ")");
            }
        }
    });

    public void bindSystemInfoService(final IWebview pWebview, final String pCallbackID) {
        iWebview = pWebview;
        // Calling this again while bound only replaces iWebview; the service is not bound a second
        // time.
        if (!isBindService) {
            try {
                App app = (App) pContext.getApplicationContext();
                if (!(app.isExistsWebChromeClient(pWebview.obtainWebview()))) {
                    app.webChromeClient(new CusWebChromeClient(isBindService, pWebview.obtainWebview(), RemoteIpcService.this));
                }
                Intent intent = new Intent(pContext, CollectionInfoService.class);
                intent.putExtra("StartType", "all");
                intent.putExtra("pid", ProcessUtil.getCurrentPid());
                // bindService returns false when the service cannot be bound, which leaves the
                // flag false so that a later call tries again.
                isBindService = pContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.d("---", String.valueOf(e));
            }
        }
    }

    public void unBindSystemInfoService(final IWebview pWebview, final String pCallbackID) {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag guards this call.
        if (isBindService == true) {
            pContext.unbindService(serviceConnection);
            isBindService = false;
            pWebview.obtainWebview().setWebChromeClient(null);
        }
    }

    public void sendClientToSever(String msg, String type) {
        if (mService != null) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("msg", msg);
            // Every message carries replyTo, so the service can answer any one of them.
            message.replyTo = this.messengerClient;
            message.setData(bundle);
            try {
                // A failed send is printed and the message is dropped; it is not retried.
                mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
