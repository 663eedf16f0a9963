package com.example.sandpostest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Serial link to an FTDI USB device through the D2xx library. A background thread polls the device
 * and stores received bytes in recvBuffer. recvCount > 0 marks the buffer as holding unread data,
 * and the thread writes into it only when recvCount is 0.
 */
public class berial
{
    int baudRate;  /* baud rate */
    byte stopBit;   /* 1:1stop bits, 2:2 stop bits */
    byte dataBit;    /* 8:8bit, 7: 7bit */
    byte parity;     /* 0: none, 1: odd, 2: even, 3: mark, 4: space */
    byte flowControl;  /* 0:none, 1: flow control(CTS,RTS) */
    Context context;
    public static String tag = "serial";
    D2xxManager ftdiManager;
    FT_Device ftDev = null;
    public volatile boolean readThreadRunning = false;
    private byte[] recvBuffer = new byte[readLength];
    private int recvCount = 0;

    public berial(Context rg) {
       context = rg;
        try {
            ftdiManager = D2xxManager.getInstance(rg);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        // Adds vendor 0x0403 with product 0xada1 to the IDs the manager will enumerate, so
        // createDeviceInfoList can find the device.
        ftdiManager.setVIDPID(0x0403, 0xada1);
        // Defaults are 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control. open()
        // applies them unless initConfig replaced them first.
        baudRate = 9600;
        stopBit = 1;
        dataBit = 8;
        parity = 0;
        flowControl = 0;
    }

    /**
     * Only stores the settings. They take effect on the next open(); openWithBaud takes its baud
     * rate from its own argument instead.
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
     * close serial port stream.
     *
     * @return 0:close success, other: close failed.
     */
    public int close()
    {
        int iRet = -1;

        // Clearing the flag ends the read thread's loop after its current pass. close() returns -1
        // if the device was never opened or is already closed.
        readThreadRunning = false;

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

        return iRet;
    }

    /**
     * open serial port.
     *
     * @param iPort use which port.
     * @return 0:open success, other: open failed.
     */

    public int open(int iPort)
    {
        int iRet = -1;
        int iDevCount = 0;

        iDevCount = ftdiManager.createDeviceInfoList(context);

        // iPort is 1-based, from 1 to the number of attached devices. With 2 devices, 1 opens
        // index 0 and 3 returns -1 without touching ftDev.
        if (iPort > iDevCount || iPort <= 0)
        {
            return iRet;
        }
        else
        {
            iPort = iPort - 1;
        }

        if (ftDev == null)
        {
            ftDev = ftdiManager.openByIndex(context, iPort);
        }
        else
        {
            // Holds the current device's lock while it is closed and the field is replaced, so a
            // read thread inside its synchronized block finishes its pass first.
            synchronized (ftDev)
            {
                ftDev.close();
                ftDev = ftdiManager.openByIndex(context, iPort);
            }
        }

        // Configures the newly opened device before the purge and before any reading starts.
        setConfig(baudRate, dataBit, stopBit, parity, flowControl);

        iRet = 0;

        // Discards anything already queued in both directions, so the first receive sees only data
        // that arrives after opening.
        ftDev.purge((byte)(D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));

        // Only one read thread runs at a time; a second open while it runs reuses it. open()
        // starts the one-byte reader, and openWithBaud() starts the bulk reader.
        if (!readThreadRunning)
        {
            read_thread = new SingleReadThread(handler);
            readThreadRunning = true;
            read_thread.start();
        }


        return iRet;
    }

    /**
     * Same as open(), but it applies baudRate for this open without storing it, and it starts
     * BulkReadThread, which moves all queued bytes in one read.
     */
    public int openWithBaud(int iPort, int baudRate)
    {
        int iRet = -1;
        int iDevCount = 0;

        iDevCount = ftdiManager.createDeviceInfoList(context);

        if (iPort > iDevCount || iPort <= 0)
        {
            return iRet;
        }
        else
        {
            iPort = iPort - 1;
        }

        if (ftDev == null)
        {
            ftDev = ftdiManager.openByIndex(context, iPort);
        }
        else
        {
            synchronized (ftDev)
            {
                ftDev.close();
                ftDev = ftdiManager.openByIndex(context, iPort);
            }
        }

        setConfig(baudRate, dataBit, stopBit, parity, flowControl);

        iRet = 0;

        ftDev.purge((byte)(D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));

        if (!readThreadRunning)
        {
            bulkReadThread = new BulkReadThread(handler);
            readThreadRunning = true;
            bulkReadThread.start();
        }


        return iRet;
    }

    /*
     *
     * @param baud : Baud rate
     * @param dataBits : Number of data bits
     * 				dataBits = 7: Seven data bits
     * 				dataBits = 8: Eight data bits
     * @param stopBits : Number of stop bits
     * 				stopBits = 1: One stop bit
     * 				stopBits = 2: 2 stop bits
     * @param parity : Parity
     * 				parity = 0: no parity
     * 				parity = 1: odd parity
     * 				parity = 2: even parity
     * 				parity = 3: mark parity
     * 				parity = 4: space parity
     * @param flowControl : Flow control
     * 				0: none
     * 				1: flow control(CTS,RTS)
     * 				2: flow control(DTR,DSR)
     * 				3: flow control(XOFF,XON)
     */
    public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl)
    {
        // Each setting starts at the value used when the argument matches no case. Unknown values
        // fall back to 8 data bits, 1 stop bit, no parity and no flow control, and never raise an
        // error.
        int DatabitCase = D2xxManager.FT_DATA_BITS_8;
        int FlowControlCase = D2xxManager.FT_FLOW_NONE;
        int StopbitCase = D2xxManager.FT_STOP_BITS_1;
        int ParityCase = D2xxManager.FT_PARITY_NONE;

        // configure our port
        // reset to UART mode for 232 devices
        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

        ftDev.setBaudRate(baud);


        // config data bit setting
        switch(dataBits)
        {
            case 7:
                DatabitCase = D2xxManager.FT_DATA_BITS_7;
                break;
            case 8:
                DatabitCase = D2xxManager.FT_DATA_BITS_8;
                break;
            default:
                DatabitCase = D2xxManager.FT_DATA_BITS_8;
                break;
        }


        // config stop bit setting
        switch(stopBits)
        {
            case 1:
                StopbitCase = D2xxManager.FT_STOP_BITS_1;
                break;
            case 2:
                StopbitCase = D2xxManager.FT_STOP_BITS_2;
                break;
            default:
                StopbitCase = D2xxManager.FT_STOP_BITS_1;
                break;
        }

        //config parity bit setting
        switch(parity)
        {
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
                break;
        }
        ftDev.setDataCharacteristics((byte)DatabitCase, (byte)StopbitCase, (byte)ParityCase);


        switch(flowControl)
        {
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
                break;
        }

        // 0x11 and 0x13 are passed as the XON and XOFF characters.
        ftDev.setFlowControl((short)FlowControlCase, (byte)0x11, (byte)0x13);

    }

    /**
     * send data to serial port stream using the given latency timer value.
     *
     * @param buf     send data buffers
     * @param len     send data length
     * @param latency latency timer value
     * @return result of the device write.
     */
    public int sendWithLatency(byte[] buf, int len, int latency)
    {
        int iRet = 0;
        synchronized (ftDev)
        {
            ftDev.setLatencyTimer((byte) latency);
            // The purge and the recvCount reset drop any stale reply, so the next receive returns
            // only data that arrives after this write.
            ftDev.purge((byte)(D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
            synchronized (this)
            {
                // Resetting recvCount also lets the read thread fill the buffer again, because it
                // writes only when recvCount is 0.
                if (0 < recvCount)
                {
                    recvCount = 0;
                }
            }
            iRet = ftDev.write(buf, len);
        }
        return iRet;
    }

    /**
     * send data to serial port stream.
     *
     * @param bsSend send data buffers
     * @param iLen   send data length
     * @return result of the device write.
     */
    public int send(byte[] bsSend, int iLen)
    {
        int iRet = 0;
        synchronized (ftDev)
        {
            // Every send sets a 16 ms latency timer before writing.
            ftDev.setLatencyTimer((byte) 16);
            ftDev.purge((byte)(D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
            synchronized (this)
            {
                if (0 < recvCount)
                {
                    recvCount = 0;
                }
            }

            iRet = ftDev.write(bsSend, iLen);
        }

        return iRet;
    }

    public int send(byte[] bsSend )
    {
        // Sends the whole array, under the device lock like send(byte[], int).
        synchronized (ftDev)
        {
            ftDev.setLatencyTimer((byte) 16);
            ftDev.purge((byte)(D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
            if (0 < recvCount)
            {
                recvCount = 0;
            }
            int iRet = ftDev.write(bsSend, bsSend.length);
            return iRet;
        }
    }



    /**
     * recv data from serial port stream.
     * MUST call this function after send data to serial port stream because this function
     * read data directly from received data buffers.
     * We use another aync-thread to get data from serial port stream and save it into
     * received data buffers if it arrives.
     *
     * @param bsRecv  input data buffers
     * @param iMaxLen the max data length to receive
     * @return -1:receive no data, 1: one byte received
     */
    public int receiveOne(byte[] bsRecv, int iMaxLen)
    {
        // Pauses 1 ms so the read thread can store a byte, then takes at most the first byte. It
        // returns -1 if nothing arrived and does not wait longer.
        int iRet = -1;

        try
        {
            Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
        }

        synchronized (this)
        {
            if (0 < recvCount)
            {
                bsRecv[0]  = recvBuffer[0];
                iRet = 1;
                // Marks the buffer consumed so the read thread can store the next byte.
                recvCount = 0;
            }
        }

        return iRet;
    }

    /**
     * recv data from serial port stream.
     * MUST call this function after send data to serial port stream because this function
     * read data directly from received data buffers.
     * We use another aync-thread to get data from serial port stream and save it into
     * received data buffers if it arrives.
     *
     * @param bsRecv   input data buffers
     * @param iMaxLen  the max data length to receive
     * @param iTimeout time to wait before reading, in milliseconds
     * @return -1:receive no data, other: number of bytes copied from the received data buffers
     */
    public int receive(byte[] bsRecv, int iMaxLen, int iTimeout)
    {
        int iRet = -1;
        int i = 0;
        long lTimeout = iTimeout;
        try
        {
            // Waits the full iTimeout once, then copies whatever is buffered. It does not poll
            // again.
            Thread.sleep(lTimeout);
        }
        catch (InterruptedException e)
        {
        }

        synchronized (this)
        {
            if (0 < recvCount)
            {
                // Copies the bytes received, at most iMaxLen, and returns how many it copied.
                for (i = 0; i< recvCount && i < iMaxLen;i++)
                {
                    bsRecv[i]  = recvBuffer[i];
                }
                iRet = i;
                recvCount = 0;
            }
        }

        return iRet;
    }

    public int receiveAll(byte[] bsRecv)
    {
        int iRet = -1;
        int i = 0;

        try
        {
            Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
        }

        synchronized (this)
        {
            // Like receive() with a 1 ms wait: bsRecv must hold the bytes received (up to 2048),
            // and the result is their count or -1.
            if (0 < recvCount)
            {
                for (i = 0; i< recvCount;i ++)
                {
                    bsRecv[i]  = recvBuffer[i];
                }
                iRet = i;
                recvCount = 0;
            }
        }

        return iRet;
    }

    /**
     * Handler given to the read threads; it handles no messages. new Handler() binds to the
     * constructing thread's Looper, so berial must be created on a thread that has one.
     */
    final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        }
    };

    //read threads copy data from the usb device into recvBuffer
    // and store the number of bytes read in recvCount.
    public static final int readLength = 2048;

    public SingleReadThread read_thread;
    public BulkReadThread bulkReadThread;

    /**
     * One-byte reader. On each pass it reads exactly one byte, but only if the device has queued
     * data and the previous byte was consumed (recvCount 0).
     */
    private class SingleReadThread extends Thread
    {
        Handler mHandler;

        SingleReadThread(Handler h)
        {
            mHandler = h;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run()
        {
            int status;

            while (true == readThreadRunning)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                }

                // Holds the device lock while checking and reading, so sends and purges do not
                // interleave with a read.
                synchronized (ftDev)
                {
                    status = ftDev.getQueueStatus();
                    // continue leaves the synchronized block, so it releases the device lock
                    // before the next sleep.
                    if (status <= 0)
                        continue;

                    synchronized (berial.this)
                    {
                        if (0 == recvCount)
                        {
                            ftDev.read(recvBuffer, 1);
                            recvCount = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Bulk reader. Whenever the buffer has been consumed, it reads the queued bytes, at most
     * readLength (2048), in one call and records that count in recvCount.
     */
    private class BulkReadThread extends Thread
    {
        Handler mHandler;

        BulkReadThread(Handler h)
        {
            mHandler = h;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run()
        {
            int status;

            while (true == readThreadRunning)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                }

                synchronized (ftDev)
                {
                    status = ftDev.getQueueStatus();
                    if (status <= 0)
                        continue;

                    synchronized (berial.this)
                    {

                        if (0 == recvCount)
                        {
                            status = Math.min(status, readLength);
                            ftDev.read(recvBuffer, status);
                            recvCount = status;
                        }
                    }
                }
            }
        }
    }
}
