/*
 * Loads a native card-transaction library and converts records to and from the fixed byte layout
 * it uses. The library is loaded once, when the class initializes. Each constructor then builds a
 * berial and publishes it through the static _serial, which getSerial returns. It also gives
 * native code the Context and the directory that getFromAssets prepares. beanUp2byte flattens a
 * request record into bytes, and byte2beanDown cuts a 274-byte response into beanDown fields at
 * fixed offsets.
 */
package com.example.sandpostest;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class sandPosJni
{
    /**
     * If the library cannot be loaded, the error is only printed, so the class still initializes
     * and each later native call fails with UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            System.loadLibrary("sandPos");
        }
        catch(UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all instances: each constructor replaces it, and it stays null until the first one
     * runs.
     */
    private static berial _serial = null;
    public static String tag = "sandPos";

    public native int setFilesDir(byte[] filesDir);

    public native void setContext(Context ctx);

    public native int cardTrans(byte[] tagKey, byte[] upPackage);

    public static berial getSerial() {
        return _serial;
    }

    /**
     * setContext runs before setFilesDir, and the directory reaches native code as bytes in the
     * platform default charset; a nonzero result is only logged, so construction still succeeds.
     */
    public sandPosJni(Context context)
    {
        _serial = new berial(context);
        setContext(context);
        String strPath = getFromAssets(context);

        int iRet = setFilesDir(strPath.getBytes());
        if (iRet != 0) {
            Log.d(tag, "setFilesDir error:\n");
            Log.d(tag, String.valueOf(iRet));
        }

    }
    /**
     * Returns the config directory with a trailing slash, e.g. "/etc/1sand/" when no external
     * storage is mounted, and copies the bundled sand.ini asset into it when that file is missing.
     */
    public String getFromAssets(Context context)
    {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String sdStr = "";
        if (sdCardExist) {
            sdStr = Environment.getExternalStorageDirectory().toString();
        }
        else
        {//无SD卡，则以/etc作为起始路径
            sdStr = "/etc";
        }

        sdStr += "/1sand/";
        String iniStr = sdStr + "sand.ini";

        File f = new File(iniStr);

        // mkdir creates only the last path level; any exception during the copy is printed and
        // swallowed, and the path is still returned.
        if (!f.exists()) {
            f = new File(sdStr);
            if (!f.exists()) {
                f.mkdir();
            }

            try (InputStream in = context.getResources().getAssets().open("sand.ini")) {
                int lenght = in.available();//获取文件的字节数
                byte[] buffer = new byte[lenght];//创建byte数组
                in.read(buffer);//将文件中的数据读到byte数组中
                try (FileOutputStream fout = new FileOutputStream(iniStr)) {
                    fout.write(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sdStr;
    }

    /**
     * Concatenates the fields of pbu in a fixed order with no separators, so each field must
     * already have its exact width; a null field is appended as the text "null", and the bytes use
     * the platform default charset.
     */
    public byte[] beanUp2byte(beanUp pbu)
    {
        String str = "";
        str += pbu.OperateType;
        str += pbu.TransType;
        str += pbu.CardType;
        str += pbu.CashRegNo;
        str += pbu.CasherNo;
        str += pbu.Amount;
        str += pbu.CashTraceNo;
        str += pbu.OriginTrace;
        str += pbu.Reserved;

        Log.d(tag, "beanUp:\n");
        Log.d(tag, str);
        byte[] pbsu = str.getBytes();
        return pbsu;
    }

    /**
     * Decodes a fixed-width response by taking each field at a running offset iBegin, advanced by
     * the previous width. For example, ResponseMsg starts at 8 after four 2-byte fields, and
     * MerchantName starts at 93. The layout totals 274 bytes, so a shorter array makes new String
     * throw IndexOutOfBoundsException, and bytes past 274 are ignored.
     */
    public beanDown byte2beanDown(byte[] pbsd)
    {
        String str = "";
        beanDown bd = new beanDown();
        int iBegin = 0;
        int iLen = 2;

        bd.OperateType = new String(pbsd, iBegin, iLen);//2
        iBegin+=(iLen);
        iLen = (2);
        bd.TransType = new String(pbsd, iBegin, iLen);//2
        iBegin+=(iLen);
        iLen = (2);
        bd.CardType = new String(pbsd, iBegin, iLen);//2
        iBegin+=(iLen);
        iLen = (2);
        bd.ResponseCode = new String(pbsd, iBegin, iLen);//2
        iBegin+=(iLen);
        iLen = 40;
        // Only this field and MerchantName are decoded as GBK; the rest use the platform default
        // charset.
        bd.ResponseMsg = new String(pbsd, iBegin, iLen, Charset.forName("GBK"));//40
        iBegin+=(iLen);
        iLen = (6);
        bd.CashRegNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (6);
        bd.CasherNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (12);
        bd.Amount = new String(pbsd, iBegin, iLen);//12
        iBegin+=(iLen);
        iLen = (6);
        bd.SettleNum = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (15);
        bd.MerchantID = new String(pbsd, iBegin, iLen);//15
        iBegin+=(iLen);
        iLen = (40);
        bd.MerchantName = new String(pbsd, iBegin, iLen, Charset.forName("GBK"));//40
        iBegin+=(iLen);
        iLen = (8);
        bd.TerminalID = new String(pbsd, iBegin, iLen);//8
        iBegin+=(iLen);
        iLen = (19);
        bd.CardNo = new String(pbsd, iBegin, iLen);//19
        iBegin+=(iLen);
        iLen = (4);
        bd.Exp_Date = new String(pbsd, iBegin, iLen);//4
        iBegin+=(iLen);
        iLen = (6);
        bd.BankNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (8);
        bd.TransDate = new String(pbsd, iBegin, iLen);//8
        iBegin+=(iLen);
        iLen = (6);
        bd.TransTime = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (6);
        bd.Auth_Code = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (12);
        bd.SysRefNo = new String(pbsd, iBegin, iLen);//12
        iBegin+=(iLen);
        iLen = (6);
        bd.CashTraceNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (6);
        bd.OriginCashTraceNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (6);
        bd.SysTraceNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        iLen = (6);
        bd.OriginSysTraceNo = new String(pbsd, iBegin, iLen);//6
        iBegin+=(iLen);
        // The last field spans offsets 226 to 273, which ends the 274-byte layout.
        iLen = (6+42);
        bd.Reserved = new String(pbsd, iBegin, iLen);//48

        str += bd.OperateType;//2
        str += bd.TransType;//2
        str += bd.CardType;//2
        str += bd.ResponseCode;//2
        str += bd.ResponseMsg;//40
        str += bd.CashRegNo;//6
        str += bd.CasherNo;//6
        str += bd.Amount;//12
        str += bd.SettleNum;//6
        str += bd.MerchantID;//15
        str += bd.MerchantName;//40
        str += bd.TerminalID;//8
        str += bd.CardNo;//19
        str += bd.Exp_Date;//4
        str += bd.BankNo;//6
        str += bd.TransDate;//8
        str += bd.TransTime;//6
        str += bd.Auth_Code;//6
        str += bd.SysRefNo;//12
        str += bd.CashTraceNo;//6
        str += bd.OriginCashTraceNo;//6
        str += bd.SysTraceNo;//6
        str += bd.OriginSysTraceNo;//6
        str += bd.Reserved;//48
        Log.d("sandPos","beanDown:\n");
        Log.d("sandPos", bd.ResponseCode + bd.ResponseMsg);
        // strAll joins the decoded strings, so where GBK turns two bytes into one character it is
        // shorter than 274 characters.
        bd.strAll = str;
        return bd;
    }
}
