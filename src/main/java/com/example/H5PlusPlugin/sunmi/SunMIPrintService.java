/*
 * Drives the printer service through one shared instance. init stores a context and binds by
 * package and action. The connection callback fills woyouService and sets isStartService, and the
 * print methods then send text, bitmaps, line feeds and a paper cut through that proxy. Bitmaps
 * are buffered in a shared list across calls: isDeviceServiceLogin marks an open batch and record
 * counts its entries, and the batch is printed when the caller passes isEndPrint or when more than
 * 15 are buffered. init must run before any print call, because binding and error toasts use the
 * stored context.
 */
package com.example.H5PlusPlugin.sunmi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.example.H5PlusPlugin.sunmi.utils.AidlUtil;
import com.example.H5PlusPlugin.sunmi.utils.ESCUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunMIPrintService extends ICallback.Stub {

    /**
     * The one shared instance, created on the first getInstance call; init returns this field.
     */
    private static SunMIPrintService sunMIPrintService;

    //服务版本号
    String serviceVersion = null;
    //服务是否启动
    public boolean isStartService = false;
    //上下文
    private Context context;
    //打印任务列表
    private List<Bitmap> bitmaps;
    //服务是否已登录标志
    private boolean isDeviceServiceLogin = false;
    //记录信息
    public int record = 0;

    //服务类
    private IWoyouService woyouService;

    //宽度最大值
    public static int MAX_WIDTH = 480;
    public static float printPid = 5.5f;

    //单例
    private SunMIPrintService(){}
    /**
     * Creates the instance lazily and returns the same one afterwards, so every caller shares the
     * context, buffered bitmaps and connection state.
     */
    public static SunMIPrintService getInstance() {
        if(sunMIPrintService == null){
            sunMIPrintService = new SunMIPrintService();
        }
        return sunMIPrintService;
    }

    //初始化
    public static SunMIPrintService init(Context context){
        // Overwrites the stored context on every call; binding and error toasts read it later.
        SunMIPrintService.getInstance().context = context;
        //判断是否开启服务
        if(!SunMIPrintService.getInstance().isStartService){
            // Binding finishes asynchronously, so woyouService can still be null when init
            // returns.
            SunMIPrintService.getInstance().BindingPrintService();
        }
        return sunMIPrintService;
    }

    //服务绑定对象
    ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every print method reads this proxy; it stays null until this callback runs.
            woyouService = IWoyouService.Stub.asInterface(service);

            try {
                serviceVersion = woyouService.getServiceVersion();
                // Setting the flag before initPrint makes initPrint send printerInit instead of
                // binding again.
                isStartService = true;
                initPrint();
                Log.d( Build.MANUFACTURER +"MODEL----",serviceVersion);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public String prinData = "";

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the proxy cleared, the print methods show the error toast instead of calling a
            // dead service.
            woyouService = null;
            // Calls until the rebind connects bind again instead of using the lost service.
            isStartService = false;
            // Rebinds 2 seconds after the service drops, without holding the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BindingPrintService();
                }
            }, 2000);
        }
    };

    //关闭服务
    public void disconnectPrinterService(Context context) {
        // Does nothing when no proxy is held, for example between a service drop and the next
        // connection.
        if (woyouService != null) {
            // Android throws IllegalArgumentException when unbinding a connection that is not
            // bound on that context.
            context.getApplicationContext().unbindService(connService);
            woyouService = null;
            isStartService = false;
        }
    }

    //开启服务
    public void BindingPrintService(){
        // Needs a context stored by init; without one the bindService call has no context to run
        // on.
        Intent intent = new Intent();
        // Package and action together make the intent explicit, which Android requires for
        // bindService from API 21.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Bound on the application context, the one disconnectPrinterService unbinds from.
        context.getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    //打印文本
    public void print(String printData){
        // Empty text prints nothing, so the empty branch of the ternary below never runs.
        // Otherwise the first character is dropped and a run of spaces is put in front, so
        // "#Total" prints as spaces followed by "Total".
        if(!printData.isEmpty()){
            // Resets the printer, or starts binding, before each text job; printText then adds
            // three line feeds and a cut.
            initPrint();
            printText(printData.isEmpty() ? printData : "           " + printData.substring(1),36, false, false);
        }
    }

    //打印图片
    public void printBitmap(Bitmap bitmap, boolean isEndPrint) {
        // A null bitmap is ignored and does not open a batch.
        if(bitmap == null){
            return;
        }
        // The first bitmap of a batch resets the counter, resets the printer and starts a fresh
        // buffer; the flag stays set until the batch ends.
        if(!isDeviceServiceLogin){
            record = 0;
            isDeviceServiceLogin = true;
            initPrint();
            bitmaps = new ArrayList<>();
        }
        try {
            // With no proxy the bitmap is neither buffered nor counted, but the batch stays open.
            if (woyouService == null) {
                Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
            } else {
                if (bitmap.getWidth() > MAX_WIDTH) {
                    bitmap = scaleBitmap(bitmap, 0, MAX_WIDTH);
                    if(bitmap == null){
                        return;
                    }
                }
                bitmaps.add(bitmap);
                record = record+1;
                // On the final call every buffered bitmap, this one included, is printed in order,
                // followed by one three-line feed and a cut. The batch is closed, so the next call
                // allocates a new buffer.
                if (isEndPrint) {
                    for (Bitmap bitmap1: bitmaps) {
                        woyouService.printBitmap(bitmap1, null);
                    }
                    print3Line();
                    cutPaper();
                    record = 0;
                    isDeviceServiceLogin = false;
                } else if (record > 15) {
                    record = 0;
                    for (Bitmap bitmap1: bitmaps) {
                        woyouService.printBitmap(bitmap1, null);
                    }
                    //已打印的图片不再重复打印
                    bitmaps.clear();
                }
            }
        } catch (RemoteException e) {
            // The batch flag and the buffer keep their state when a remote call throws, so the
            // next call continues the same batch.
            e.printStackTrace();
        }
    }

    //打印图片多张
    public void printBitmap(Bitmap bitmap, boolean isEndPrint, int printNum){
        if(bitmap == null){
            return;
        }
        if(!isDeviceServiceLogin){
            record = 0;
            isDeviceServiceLogin = true;
            initPrint();
            bitmaps = new ArrayList<>();
        }
        if (woyouService == null) {
            Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
        } else {
            if (bitmap.getWidth() > MAX_WIDTH) {
                bitmap = scaleBitmap(bitmap, 0, MAX_WIDTH);
                if(bitmap == null){
                    return;
                }
            }
            bitmaps.add(bitmap);
            record = record+1;
            if (isEndPrint) {
                // Prints the whole buffer printNum times, with its own three-line feed and cut
                // after every image. For example, 2 copies of 3 buffered images give 6 cuts. A
                // printNum of zero or less prints nothing but still closes the batch and recycles
                // the bitmaps.
                for(int ii=0; ii<printNum; ii++) {
                    for (Bitmap bitmap1: bitmaps) {
                        AidlUtil.getInstance().printBitmap(bitmap1, 1);
                        print3Line();
                        cutPaper();
                    }
                }
                record = 0;
                isDeviceServiceLogin = false;
                //如果不用再打印则回收掉
                for (Bitmap bitmap1: bitmaps) {
                    bitmap1.recycle();
                }
                // The cleared flag makes the next call reopen a batch, which allocates a new list
                // in place of this null one.
                bitmaps = null;
            } else if (record > 15) {
                record = 0;
                for (Bitmap bitmap1: bitmaps) {
                    AidlUtil.getInstance().printBitmap(bitmap1, 1);
                    print3Line();
                    cutPaper();
                }
                isDeviceServiceLogin = false;
                //如果不用再打印则回收掉
                for (Bitmap bitmap1: bitmaps) {
                    bitmap1.recycle();
                }
                bitmaps = null;
            }
            // Runs after every accepted bitmap, so calls that only buffer still feed three blank
            // lines.
            print3Line();
        }
    }

    //图片缩放
    public Bitmap scaleBitmap(Bitmap bm, int offset, int MM_MAX){
        int width = bm.getWidth();
        // The target width is MM_MAX minus offset; a target of zero or less returns null, and the
        // callers then skip the bitmap.
        width  = MM_MAX - offset;
        if (width <= 0)
            return null;
        // The same factor on both axes keeps the aspect ratio: 480/960 = 0.5 turns a 960x400 image
        // into 480x200, and createBitmap with filtering returns the scaled bitmap.
        float scale = (float) width / bm.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                matrix, true);
    }

    //String转Bitmap
    public Bitmap stringToBitmap(String string) {
        // The timestamps logged before and after bracket the decoding work.
        Log.d("Calendar.getInstan1---",  "" +Calendar.getInstance().getTimeInMillis());

        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // Bad Base64 or undecodable bytes end in the catch or in a null decode, so callers
            // receive null.
            byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

            // Re-encoding as JPEG at quality 50 and decoding again replaces the first bitmap with
            // a smaller-quality copy that has no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            bitmapArray = baos.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("Calendar.getInstan2---",  "" +Calendar.getInstance().getTimeInMillis());

        return bitmap;
    }

    //初始化
    public void initPrint(){
        //判断是否开启服务
        if(!SunMIPrintService.getInstance().isStartService){
            SunMIPrintService.getInstance().BindingPrintService();
        }else{
            try {
                woyouService.printerInit(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    //自动检测
    public void selfCheckPrint(){
        //判断是否开启服务
        if(!isStartService){
            // The connection callback does not repeat the self-check, so a call made before
            // connecting only binds.
            BindingPrintService();
        }else{
            try {
                woyouService.printerSelfChecking(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    //构建打印机状态广播的过滤器并把广播注册到系统
    public static void registerSunmiBroadCast(Context context){
        // unregisterSunmiBroadCast uses the same manufacturer check, so registering and
        // unregistering stay paired on every device.
        if(isSunMi()){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("woyou.aidlservice.jiuv5.INIT_ACTION");
            intentFilter.addAction("woyou.aidlservice.jiuv5.NORMAL_ACTION");
            intentFilter.addAction("woyou.aidlservice.jiuv5.ERROR_ACTION");
            intentFilter.addAction("woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION");
            intentFilter.addAction("woyou.aidlservice.jiuv5.PRINTER_NON_EXISTENT_ACITON");
            intentFilter.addAction("woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_1");
            intentFilter.addAction("woyou.aidlservice.jiuv5.COVER_OPEN_ACTION");
            intentFilter.addAction("woyou.aidlservice.jiuv5.COVER_ERROR_ACTION");
            // One static receiver serves every context; it must be unregistered with the same
            // context it was registered on.
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }
    //把广播从系统中取消
    public static void unregisterSunmiBroadCast(Context context){
        if(isSunMi()){
            // On a SUNMI device, calling this without a prior registration on this context makes
            // Android throw IllegalArgumentException.
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    static boolean isSunMi() {
        return Build.MANUFACTURER.equalsIgnoreCase("SUNMI");
    }

    static BroadcastReceiver broadcastReceiver;
    static {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each listed status is only logged; every switch branch takes no further action.
                Log.d("BroadCast----", intent.getAction());
                String action = intent.getAction();
                switch (action) {
                    case "woyou.aidlservice.jiuv5.INIT_ACTION":
                        break;
                    case "woyou.aidlservice.jiuv5.NORMAL_ACTION":
                        break;
                    case "woyou.aidlservice.jiuv5.ERROR_ACTION":
                        break;
                    case "woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION":
                        break;
                    case "woyou.aidlservice.jiuv5.PRINTER_NON_EXISTENT_ACITON":
                        break;
                    case "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_1":
                        break;
                    case "woyou.aidlservice.jiuv5.COVER_OPEN_ACTION":
                        break;
                    case "woyou.aidlservice.jiuv5.COVER_ERROR_ACTION":
                        break;
                }
            }
        };
    }

    //回调
    @Override
    public void onRunResult(boolean isSuccess) throws RemoteException {
        // These callbacks only log; the service calls in this class pass null as their callback,
        // not this object.
        Log.d("onRunResult",""+isSuccess);
    }

    @Override
    public void onReturnString(String result) throws RemoteException {
        Log.d("onReturnString",""+result);
    }

    @Override
    public void onRaiseException(int code, String msg) throws RemoteException {
        Log.d("onRaiseException",msg+code);
    }

    //打印行
    public void print3Line() {
        // Without a proxy this shows a toast, which needs the context stored by init.
        if (woyouService == null) {
            Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
        } else {
            try {
                woyouService.lineWrap(3, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    //打印文本
    public void printText(String content, float size, boolean isBold, boolean isUnderLine) {
        if (woyouService == null) {
            Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
        } else {
            try {
                // Every text job is followed by three line feeds and a paper cut.
                woyouService.printText(content, null);
                print3Line();
                cutPaper();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //切纸
    public void cutPaper(){
        try {
            // Sends the cut command bytes built by ESCUtil.cutter as raw printer data.
            woyouService.sendRAWData(ESCUtil.cutter(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
