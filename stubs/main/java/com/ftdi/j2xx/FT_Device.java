// Stand-in for FTDI's d2xx device handle (com.ftdi.j2xx.FT_Device), which no registry serves.
// Its transmit line is looped back to its receive line: written bytes queue up to be read back.
// With 7 data bits a byte loses its top bit on the line.
package com.ftdi.j2xx;

import java.util.Arrays;

public class FT_Device
{
    private byte[] queue = new byte[0];
    private boolean open;
    private byte dataBits = D2xxManager.FT_DATA_BITS_8;

    synchronized void open()
    {
        open = true;
    }

    public synchronized boolean isOpen()
    {
        return open;
    }

    public synchronized void close()
    {
        open = false;
        queue = new byte[0];
    }

    public synchronized boolean setBitMode(byte mask, byte mode)
    {
        return open;
    }

    public synchronized boolean setBaudRate(int baudRate)
    {
        return open && baudRate > 0;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity)
    {
        if (!open || (dataBits != D2xxManager.FT_DATA_BITS_7 && dataBits != D2xxManager.FT_DATA_BITS_8))
        {
            return false;
        }
        this.dataBits = dataBits;
        return true;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff)
    {
        return open;
    }

    public synchronized boolean setLatencyTimer(byte latency)
    {
        return open;
    }

    public synchronized boolean purge(byte flags)
    {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0)
        {
            queue = new byte[0];
        }
        return open;
    }

    /** Puts length bytes on the transmit line, which delivers them to the receive queue. */
    public synchronized int write(byte[] data, int length)
    {
        if (!open)
        {
            return -1;
        }
        int mask = dataBits == D2xxManager.FT_DATA_BITS_7 ? 0x7f : 0xff;
        int start = queue.length;
        queue = Arrays.copyOf(queue, start + length);
        for (int i = 0; i < length; i++)
        {
            queue[start + i] = (byte) (data[i] & mask);
        }
        return length;
    }

    /** Number of received bytes waiting to be read. */
    public synchronized int getQueueStatus()
    {
        return queue.length;
    }

    /** Moves up to length queued bytes into data and returns how many it moved. */
    public synchronized int read(byte[] data, int length)
    {
        int n = Math.min(length, queue.length);
        System.arraycopy(queue, 0, data, 0, n);
        queue = Arrays.copyOfRange(queue, n, queue.length);
        return n;
    }
}
