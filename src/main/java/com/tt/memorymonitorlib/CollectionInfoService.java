/*
 * Runs a bound Android service that starts MemoryMonitor when a client binds and relays reports
 * back to that client over a Messenger. onBind reads the pid, StartType and isShowFloatCurveView
 * extras, starts MemoryMonitor with a MessageHandlerImpl, and returns the binder of mMessenger.
 * Each incoming client message records the sender's replyTo Messenger, which sendMessengetClient
 * uses for all outgoing reports. The same MessageHandlerImpl is handed to MemoryMonitor and
 * CrashHandler, and onUnbind stops the monitor, tying monitoring to the binding.
 */
package com.tt.memorymonitorlib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tt.memorymonitorlib.aidl.MyServiceAIDL;

import project.collectlibrary.CrashHandler;

public class CollectionInfoService extends Service {
    int pid = 0;
    boolean isShowFloatCurveView = false;
    MessageHandlerImpl messageHandlerImpl;
    ConnectionChangedListener trafficBean;
    IpcBind ipcBind = null;
    private final String TAG = getClass().getSimpleName();

    String type = "";
    String msgClient = "";
    Messenger messengetClient;
    String startType;

    /**
     * Each client message overwrites type, msgClient and messengetClient, so replies go to the
     * most recent sender's replyTo, and a message without replyTo sets it to null, after which
     * reports are dropped.
     */
    Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            type = msg.getData().getString("type");
            msgClient = msg.getData().getString("msg");
            messengetClient = msg.replyTo;
            // Only ConsoleLog messages are echoed back: they pass through messageHandlerImpl,
            // which sends the text to messengetClient with the same type.
            if ("ConsoleLog".equalsIgnoreCase(type)) {
                messageHandlerImpl.messageHandler(msgClient, type);
            }
            Log.i("messenger", TAG + "接收到客户端的消息--" + msgClient);
        }

    });


    @Override
    public void onCreate() {
        super.onCreate();
        messageHandlerImpl = new MessageHandlerImpl();
        // Registering here lets CrashHandler forward its messages through messageHandlerImpl to
        // the bound client, using the same channel as the monitor.
        CrashHandler.getInstance().setMessageHandlerInterface(messageHandlerImpl);
        Log.d("---Service", "onCreate----");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("---Service", "onStartCommand----");
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed; the monitoring work is driven by binding, not by start requests.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("---Service", "onUnbind----");
        // Stopping here ends monitoring when clients unbind, so its lifetime follows the binding.
        MemoryMonitor.getInstance().stop();

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d("---Service", "onRebind----");
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        ipcBind = new IpcBind();
        // onCreate normally runs first, so this only covers the case where the handler is still
        // missing.
        if (messageHandlerImpl == null) {
            messageHandlerImpl = new MessageHandlerImpl();
        }
        // Because run() is invoked directly rather than start(), this block completes on the
        // binding thread before the binder is returned.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Log.d("MMMMMMMMMMM", "");
                // Without a pid extra, pid keeps its previous value, 0 on the first bind.
                if (intent != null && intent.hasExtra("pid")) {
                    pid = intent.getIntExtra("pid", 0);
                }
                // A missing StartType selects the "all" mode; isShowFloatCurveView is then
                // whatever an earlier bind left, false by default.
                if (intent != null && intent.getStringExtra("StartType") != null) {
                    startType = intent.getStringExtra("StartType");
                    isShowFloatCurveView = intent.getBooleanExtra("isShowFloatCurveView", false);
                    MemoryMonitor.getInstance().start(startType, messageHandlerImpl, isShowFloatCurveView, pid);
                } else {

                    MemoryMonitor.getInstance().start("all", messageHandlerImpl, isShowFloatCurveView, pid);

                }

            }
        }.run();

        // Clients talk to this Messenger; ipcBind is not what is returned.
        return mMessenger.getBinder();

    }

    @Override
    public void onDestroy() {
        Log.d("---Service", "onDestroy----");
        super.onDestroy();
    }

    /**
     * Turns monitor and crash callbacks into client messages: the bundle's toString() becomes the
     * "msg" field and ConfigType the "type" field, so bundle must be non-null.
     */
    class MessageHandlerImpl implements MessageHandlerInterface {
        @Override
        public void messageHandler(Object bundle, String ConfigType) {

            Log.d("###1$$$$$$$$$$$$$$$$$", ConfigType + "    " + bundle);

            sendMessengetClient(bundle.toString(), ConfigType);

        }
    }

    /**
     * Until a client message carrying replyTo has arrived, messengetClient is null and the message
     * is dropped: the reports start in onBind, before the client's first message can arrive.
     */
    public void sendMessengetClient(String msg, String type) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("msg", msg);
        data.putString("type", type);
        message.setData(data);
        try {
            if (messengetClient != null) {
                messengetClient.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将 Service 里面的binder 对象converter 成 aidl
     */
    public class IpcBind extends MyServiceAIDL.Stub {

        public IpcBind() {
        }

        @Override
        public void inputListener(IpcSocketHandler ipcSocketHandler) throws RemoteException {
        }

        /**
         * Only logs the text and its type; nothing is forwarded to the client.
         */
        @Override
        public void write(String message, String type) throws RemoteException {
            Log.d("----Log---", type + "     " + message);
        }
    }


}
