// Stand-in for FTDI's d2xx driver manager (com.ftdi.j2xx.D2xxManager), which no registry serves.
// It knows one device, vendor 0x0403 product 0xada1, listed once setVIDPID has added that pair; the
// device's transmit line is looped back to its receive line (see FT_Device).
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class D2xxManager
{
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;
    public static final byte FT_BITMODE_RESET = 0;
    public static final byte FT_DATA_BITS_7 = 7;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_STOP_BITS_2 = 2;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final byte FT_PARITY_EVEN = 2;
    public static final byte FT_PARITY_MARK = 3;
    public static final byte FT_PARITY_SPACE = 4;
    public static final short FT_FLOW_NONE = 0x0000;
    public static final short FT_FLOW_RTS_CTS = 0x0100;
    public static final short FT_FLOW_DTR_DSR = 0x0200;
    public static final short FT_FLOW_XON_XOFF = 0x0400;

    private static final int LOOPBACK_ID = (0x0403 << 16) | 0xada1;
    private static D2xxManager instance;

    private final Set<Integer> ids = new HashSet<Integer>();
    private final FT_Device loopback = new FT_Device();
    private boolean listed;

    public static class D2xxException extends IOException
    {
        public D2xxException(String msg)
        {
            super(msg);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException
    {
        if (instance == null)
        {
            instance = new D2xxManager();
        }
        return instance;
    }

    public synchronized boolean setVIDPID(int vendorId, int productId)
    {
        return ids.add((vendorId << 16) | productId) || true;
    }

    public synchronized int createDeviceInfoList(Context context)
    {
        listed = ids.contains(LOOPBACK_ID);
        return listed ? 1 : 0;
    }

    /** Opens the listed device at index; null if there is none. */
    public synchronized FT_Device openByIndex(Context context, int index)
    {
        if (!listed || index != 0)
        {
            return null;
        }
        loopback.open();
        return loopback;
    }
}
