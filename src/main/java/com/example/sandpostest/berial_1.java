package com.example.sandpostest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Single-port serial link with one one-byte reader thread, logging under tag "sandPos". g_iRecv >
 * 0 means g_bsRecv[0] holds an unread byte, and the reader writes only when g_iRecv is 0.
 */
public class berial_1 {

    /**
     * @baudRate : Baud rate
     * @stopBit :  1:1stop bits, 2:2 stop bits
     * @dataBit :  8:8bit, 7: 7bit
     * @parity :   0: none, 1: odd, 2: even, 3: mark, 4: space
     * @flowControl : 0:none, 1: flow control(CTS,RTS)
     */

    int baudRate;  /* baud rate */
    byte stopBit;   /* 1:1stop bits, 2:2 stop bits */
    byte dataBit;    /* 8:8bit, 7: 7bit */
    byte parity;     /* 0: none, 1: odd, 2: even, 3: mark, 4: space */
    byte flowControl;  /* 0:none, 1: flow control(CTS,RTS) */
    Context DeviceUARTContext;
    public static String tag = "sandPos";
    public static final int readLength = 2048;
    D2xxManager ftdid2xx;
    FT_Device ftDev = null;
    public volatile boolean bReadThreadGoing = false;
    private byte[] g_bsRecv = new byte[readLength];
    private int g_iRecv = 0;


    public berial_1(Context rg) {
        DeviceUARTContext = rg;
        /* get the D2xx manager */
        try {
            ftdid2xx = D2xxManager.getInstance(DeviceUARTContext);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        // A false result from setVIDPID is only logged; construction continues with the default
        // settings.
        if (!ftdid2xx.setVIDPID(0x0403, 0xada1))
            Log.i(tag, "setVIDPID Error");

        baudRate = 9600;
        stopBit = 1;
        dataBit = 8;
        parity = 0;
        flowControl = 0;
    }

    /**
     * Only stores the settings; they take effect on the next open().
     */
    public void initConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl)
    {
        this.baudRate = baudRate;
        this.stopBit = stopBit;
        this.dataBit = dataBit;
        this.parity = parity;
        this.flowControl = flowControl;
    }
    /**
     * Close serial port stream.
     *
     * @return 0:close success, other: close failed.
     */
    public int close() {
        int iRet = -1;

        // Stops the read loop after its current pass. The result is -1 if the device was never
        // opened or is already closed.
        bReadThreadGoing = false;

        if (ftDev != null)
        {
            synchronized (ftDev)
            {
                if (true == ftDev.isOpen())
                {
                    ftDev.close();
                    iRet = 0;
                }
            }
        }

        Log.d(tag, "serial close now:");
        Log.d(tag, String.valueOf(iRet));
        return iRet;
    }

    public int open(int iPort) {
        int iRet = -1;//端口已打开标志
        int iDevCount = 0;//端口计数

        iDevCount = ftdid2xx.createDeviceInfoList(DeviceUARTContext);

        // iPort is 1-based, from 1 to the device count. Out-of-range values return -1 without
        // touching ftDev.
        if (iPort > iDevCount || iPort <= 0) {
            return iRet;
        } else {
            iPort = iPort - 1;
        }

        if (ftDev == null) {
            ftDev = ftdid2xx.openByIndex(DeviceUARTContext, iPort);
        } else {
            // Holds the old device's lock so a read pass in progress completes before it is closed
            // and the field is replaced.
            synchronized (ftDev) {
                ftDev.close();
                ftDev = ftdid2xx.openByIndex(DeviceUARTContext, iPort);
            }
        }
        SetConfig(baudRate, dataBit, stopBit, parity, flowControl);

        iRet = 0;

        // Drops bytes queued before opening, so the first recv sees only new data.
        ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));

        // Only one reader thread runs; a repeated open while it runs reuses it.
        if (!bReadThreadGoing) {
            read_thread = new readThread(handler);
            bReadThreadGoing = true;
            read_thread.start();
        }

        Log.d(tag, "serial open now:");
        Log.d(tag, String.valueOf(iRet));
        return iRet;//0：成功
    }

    /*
     *
     * @param baud : Baud rate
     * @param dataBits : Number of data bits
     * 				7 : Seven data bits
     * 				8 : Eight data bits
     * @param stopBits : Number of stop bits
     * 				1 : One stop bit
     * 				2 : 2 stop bits
     * @param parity : Parity
     * 				0 : no parity
     * 				1 : odd parity
     * 				2 : even parity
     * 				3 : mark parity
     * 				4 : space parity
     * @param flowControl : Flow control
     * 				0: none，1: flow control(CTS,RTS)  2: flow control(DTR,DSR) 3: flow control(XOFF,XON)
     */

    public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        // Unmatched argument values fall back to these defaults: 8 data bits, 1 stop bit, no
        // parity and no flow control.
        int DatabitCase = D2xxManager.FT_DATA_BITS_8;
        int FlowControlCase = D2xxManager.FT_FLOW_NONE;
        int StopbitCase = D2xxManager.FT_STOP_BITS_1;
        int ParityCase = D2xxManager.FT_PARITY_NONE;

        // configure our port
        // reset to UART mode for 232 devices
        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

        ftDev.setBaudRate(baud);


        switch (dataBits) {
            case 7:
                DatabitCase = D2xxManager.FT_DATA_BITS_7;
                break;
            case 8:
                DatabitCase = D2xxManager.FT_DATA_BITS_8;
                break;
            default:
                DatabitCase = D2xxManager.FT_DATA_BITS_8;
        }

        switch (stopBits) {
            case 1:
                StopbitCase = D2xxManager.FT_STOP_BITS_1;
                break;
            case 2:
                StopbitCase = D2xxManager.FT_STOP_BITS_2;
                break;
            default:
                StopbitCase = D2xxManager.FT_STOP_BITS_1;
        }

        switch (parity) {
            case 0:
                ParityCase = D2xxManager.FT_PARITY_NONE;
                break;
            case 1:
                ParityCase = D2xxManager.FT_PARITY_ODD;
                break;
            case 2:
                ParityCase = D2xxManager.FT_PARITY_EVEN;
                break;
            case 3:
                ParityCase = D2xxManager.FT_PARITY_MARK;
                break;
            case 4:
                ParityCase = D2xxManager.FT_PARITY_SPACE;
                break;
            default:
                ParityCase = D2xxManager.FT_PARITY_NONE;
        }
        ftDev.setDataCharacteristics((byte) DatabitCase, (byte) StopbitCase, (byte) ParityCase);


        switch (flowControl) {
            case 0:
                FlowControlCase = D2xxManager.FT_FLOW_NONE;
                break;
            case 1:
                FlowControlCase = D2xxManager.FT_FLOW_RTS_CTS;
                break;
            case 2:
                FlowControlCase = D2xxManager.FT_FLOW_DTR_DSR;
                break;
            case 3:
                FlowControlCase = D2xxManager.FT_FLOW_XON_XOFF;
                break;
            default:
                FlowControlCase = D2xxManager.FT_FLOW_NONE;
        }

        // 0x11 and 0x13 are passed as the XON and XOFF characters.
        ftDev.setFlowControl((short) FlowControlCase, (byte) 0x11, (byte) 0x13);

    }

    /**
     * send data to serial port stream.
     *
     * @param bsSend send data buffers
     * @param iLen   send data length
     * @return result of the device write.
     */
    public int send(byte[] bsSend, int iLen) {
        int iRet = 0;
        synchronized (ftDev) {
            // Sets a 16 ms latency timer, then purges and clears g_iRecv, so the next recv returns
            // only a byte that arrives after this write.
            ftDev.setLatencyTimer((byte) 16);
            ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
            synchronized (this) {
                if (0 < g_iRecv) {
                    g_iRecv = 0;
                }
            }

            iRet = ftDev.write(bsSend, iLen);
        }
        Log.d(tag, "serial send now:");
        Log.d(tag, String.valueOf(iRet));
        return iRet;
    }


    /**
     * Returns 1 with the buffered byte in bsRecv[0], or -1 if none arrived by the end of the 1 ms
     * pause.
     */
    public int recv(byte[] bsRecv, int iMaxLen) {
        int iRet = -1;

        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }

        synchronized (this) {
            if (0 < g_iRecv) {
                bsRecv[0] = g_bsRecv[0];
                iRet = 1;
                g_iRecv = 0;
            }
        }

        return iRet;
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so berial_1 must be created on a
     * thread that has one.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };


    public readThread read_thread;

    private class readThread extends Thread {
        Handler mHandler;

        readThread(Handler h) {

            mHandler = h;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            int ch = 0;

            while (true == bReadThreadGoing) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }

                synchronized (ftDev) {
                    ch = ftDev.getQueueStatus();
                    if (ch <= 0)
                        continue;
                    else
                        ch = 1;

                    synchronized (berial_1.this) {
                        // Stores a byte only after recv has consumed the previous one, so an
                        // unread byte is never overwritten.
                        if (0 == g_iRecv) {
                            ftDev.read(g_bsRecv, ch);
                            g_iRecv = ch;
                        }
                    }
                }
            }
        }
    }
}
