/*
 * Robolectric tests of sandPosJni, its beanUp and beanDown records, and the serial classes berial
 * and berial_1, run over a loopback that hands sent bytes back to the reader. The helpers read
 * with 5-second limits. receive gathers bytes one at a time. poll repeats a call until it gives
 * something other than -1. readerWaitsFor holds a serial object's monitor to see whether the
 * reader thread blocks on it. External storage is marked mounted before each test, and the berial
 * a test stores in serial is closed after it.
 */
package com.example.sandpostest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

@RunWith(RobolectricTestRunner.class)
public class SandPosTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that opens a port, so closePort releases it even when an assertion fails
     * first.
     */
    private berial serial;

    @Before
    public void mountStorage()
    {
        // Needed because the sandPosJni constructor copies sand.ini to external storage, as the
        // first test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closePort()
    {
        if (serial != null)
        {
            serial.close();
        }
    }

    /**
     * Reads with receiveOne asking for one byte each time.
     */
    private static byte[] receive(berial s, int n)
    {
        return receive(b -> s.receiveOne(b, 1), n);
    }

    /** Collects up to n bytes with one-byte reads, giving up after 5 s. */
    private static byte[] receive(ToIntFunction<byte[]> read, int n)
    {
        byte[] got = new byte[n];
        byte[] one = new byte[1];
        int i = 0;
        // Stops at n bytes or at the deadline. The copy keeps only the bytes received, so a short
        // result means the time ran out.
        for (long end = System.currentTimeMillis() + 5000; i < n && System.currentTimeMillis() < end; )
        {
            // Only a return of 1 counts as a byte; any other result, such as -1 when nothing has
            // arrived, is simply tried again.
            if (read.applyAsInt(one) == 1)
            {
                got[i++] = one[0];
            }
        }
        return Arrays.copyOf(got, i);
    }

    /** The first result other than -1 within 5 s, or -1. */
    private static int poll(IntSupplier call)
    {
        int r = -1;
        // Keeps calling while the result is -1, so the first other value ends the loop at once.
        for (long end = System.currentTimeMillis() + 5000; r == -1 && System.currentTimeMillis() < end; )
        {
            r = call.getAsInt();
        }
        return r;
    }

    /** Holds lock while the reader has a byte queued to store: true once the reader waits for it. */
    private static boolean readerWaitsFor(Object lock, Object reader) throws InterruptedException
    {
        // While this thread holds the monitor, a reader that stores its byte under the same
        // monitor moves to BLOCKED. If the reader never blocks within 5 s, the result is false.
        synchronized (lock)
        {
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(1))
            {
                if (((Thread) reader).getState() == Thread.State.BLOCKED)
                {
                    return true;
                }
            }
            return false;
        }
    }

    private static byte[] padded(String s, int width, Charset cs)
    {
        // Pads with spaces to a width in bytes of the charset, not characters. "交易成功" is four
        // characters but 8 GBK bytes, so 32 spaces bring it to 40.
        return (s + " ".repeat(width - s.getBytes(cs).length)).getBytes(cs);
    }

    @Test
    public void setUpCopiesSandIniIntoTheFolderItHandsToTheSdk() throws Exception
    {
        // The constructor alone performs the copy. Its serial port is kept so that @After closes
        // it.
        new sandPosJni(context);
        serial = sandPosJni.getSerial();

        File ini = new File(Environment.getExternalStorageDirectory(), "1sand/sand.ini");
        assertArrayEquals(context.getAssets().open("sand.ini").readAllBytes(), Files.readAllBytes(ini.toPath()));
    }

    /** The README example: the loopback answers with the request, which here fills a 274-byte record. */
    @Test
    public void requestSentByCardTransComesBackAndParses()
    {
        sandPosJni pos = new sandPosJni(context);
        beanUp req = new beanUp();
        req.OperateType = "00";
        req.TransType = "01";
        req.CardType = "02";
        req.CashRegNo = "000001";
        req.CasherNo = "000007";
        req.Amount = "000000000100";
        req.CashTraceNo = "000123";
        req.OriginTrace = "000000";
        // With 232 spaces the fields add up to 2 + 2 + 2 + 6 + 6 + 12 + 6 + 6 + 232 = 274 bytes,
        // one full record.
        req.Reserved = String.format("%232s", "");
        byte[] up = pos.beanUp2byte(req);

        // cardTrans returns 0 and the request goes out on the port. The same port then reads it
        // back through the loopback.
        assertEquals(0, pos.cardTrans(new byte[0], up));
        serial = sandPosJni.getSerial();
        byte[] reply = receive(serial, 274);
        assertArrayEquals(up, reply);
        beanDown down = pos.byte2beanDown(reply);
        assertEquals("01", down.TransType);
        // strAll holds the whole 274-byte record as one string.
        assertEquals(new String(up), down.strAll);
    }

    @Test
    public void responseWithGbkTextIsParsedIntoFields() throws Exception
    {
        Charset gbk = Charset.forName("GBK");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The parts written here add up to 8 + 40 + 45 + 40 + 93 + 48 = 274 bytes. Each 40- or
        // 48-byte text field is padded in GBK bytes.
        out.write("00010200".getBytes());
        out.write(padded("交易成功", 40, gbk));
        out.write("000001000007000000000100000042123456789012345".getBytes());
        out.write(padded("杉德商户", 40, gbk));
        out.write(("12345678" + "6222000000000000001" + "2612" + "000003" + "20261217" + "200501"
                + "A1B2C3" + "000000009876" + "000123" + "000000" + "000321" + "000000").getBytes());
        out.write(padded("R", 48, gbk));
        byte[] bytes = out.toByteArray();
        assertEquals(274, bytes.length);

        beanDown down = new sandPosJni(context).byte2beanDown(bytes);
        serial = sandPosJni.getSerial();
        assertEquals("00", down.ResponseCode);
        // The message keeps its trailing padding and is decoded as GBK.
        assertEquals(new String(padded("交易成功", 40, gbk), gbk), down.ResponseMsg);
        assertEquals("000000000100", down.Amount);
        assertEquals("000042", down.SettleNum);
        assertEquals("杉德商户", down.MerchantName.trim());
        assertEquals("6222000000000000001", down.CardNo);
        assertEquals("000000009876", down.SysRefNo);
        assertEquals("000321", down.SysTraceNo);
        assertEquals("R", down.Reserved.trim());
        // One byte short makes the parse throw rather than return a partly filled bean.
        assertThrows(IndexOutOfBoundsException.class, () -> new sandPosJni(context).byte2beanDown(Arrays.copyOf(bytes, 273)));
    }

    @Test
    public void berialSendsAndReceivesOverTheLoopback() throws Exception
    {
        serial = new berial(context);
        // Port 1 opens with 0, and send returns the number of bytes handed to the port.
        assertEquals(0, serial.open(1));
        byte[] msg = "PING".getBytes();
        assertEquals(msg.length, serial.send(msg, msg.length));
        assertArrayEquals(msg, receive(serial, msg.length));
        assertEquals(0, serial.close());

        // opened again once the first reader has ended, a new reader runs
        ((Thread) serial.read_thread).join(5000);
        assertEquals(0, serial.open(1));
        assertEquals(msg.length, serial.send(msg, msg.length));
        assertArrayEquals(msg, receive(serial, msg.length));
    }

    @Test
    public void portsAreOneBasedAndCloseNeedsAnOpenPort()
    {
        serial = new berial(context);
        // Closing an unopened port gives -1. Ports 0 and 2 are refused without creating ftDev, and
        // a second close gives -1 again.
        assertEquals(-1, serial.close());
        assertEquals(-1, serial.open(0));
        assertEquals(-1, serial.open(2));
        assertNull(serial.ftDev);
        assertEquals(0, serial.open(1));
        assertEquals(0, serial.close());
        assertEquals(-1, serial.close());
    }

    /** Values that setConfig does not know map to its defaults on open: 5 data bits become 8, not the 7 set before. */
    @Test
    public void configurationMapsOnOpenWithItsDefaults()
    {
        // 0xC1 uses the eighth bit, so it returns unchanged only if the reopened port runs with 8
        // data bits.
        byte[] b = {(byte) 0xC1};
        serial = new berial(context);
        serial.initConfig(9600, (byte) 7, (byte) 1, (byte) 0, (byte) 0);
        serial.open(1);
        serial.initConfig(9600, (byte) 5, (byte) 9, (byte) 9, (byte) 9);
        serial.open(1);
        serial.send(b, 1);
        assertArrayEquals(b, receive(serial, 1));
    }

    @Test
    public void receiveOneSeesOnlyWhatArrivedAfterTheLastSend() throws Exception
    {
        serial = new berial(context);
        serial.open(1);
        // Nothing has been sent yet, so there is nothing to read.
        assertEquals(-1, serial.receiveOne(new byte[1], 1));
        serial.send("XY".getBytes(), 2);
        // Lets "XY" arrive before "Z" is sent. Only "Z" can then be read, so a send discards what
        // was waiting before it.
        Thread.sleep(50);
        serial.send("Z".getBytes(), 1);
        assertArrayEquals("Z".getBytes(), receive(serial, 1));
        Thread.sleep(50);
        // Once "Z" is taken nothing remains, and the result is -1 again.
        assertEquals(-1, serial.receiveOne(new byte[1], 1));
    }

    /** Both serial classes' readers store a byte under the serial object's lock, the one receive and send take. */
    @Test
    public void readersStoreBytesUnderTheSerialObjectsLock() throws Exception
    {
        berial_1 one = new berial_1(context);
        try
        {
            one.open(1);
            one.send("AB".getBytes(), 2);
            // berial_1 reads with recv instead of receiveOne. Its reader must still block on the
            // object's own monitor while the test holds it.
            assertTrue(readerWaitsFor(one, one.read_thread));
            assertArrayEquals("AB".getBytes(), receive(b -> one.recv(b, 1), 2));
        }
        finally
        {
            one.close();
            ((Thread) one.read_thread).join(5000);
        }
        serial = new berial(context);
        serial.open(1);
        serial.send("AB".getBytes(), 2);
        assertTrue(readerWaitsFor(serial, serial.read_thread));
        assertArrayEquals("AB".getBytes(), receive(serial, 2));
    }

    /** The bulk reader's receive and receiveAll give what arrived, at most iMaxLen; a burst over 2048 bytes comes in two. */
    @Test
    public void bulkReceiveGivesWhatArrived() throws Exception
    {
        serial = new berial(context);
        // Opening with a baud rate uses the bulk reader that receive and receiveAll read from.
        assertEquals(0, serial.openWithBaud(1, 115200));
        byte[] two = new byte[2];
        serial.send("PING".getBytes(), 4);
        // iMaxLen 2 caps the read, so only "PI" is copied.
        assertEquals(2, poll(() -> serial.receive(two, 2, 1)));
        assertArrayEquals("PI".getBytes(), two);
        serial.send("PONG".getBytes(), 4);
        assertEquals(4, poll(() -> serial.receiveAll(new byte[2048])));

        byte[] burst = new byte[3000];
        for (int i = 0; i < burst.length; i++)
        {
            // Bytes cycle through 0 to 255, so a lost, repeated or reordered chunk would fail the
            // final comparison.
            burst[i] = (byte) i;
        }
        serial.send(burst, burst.length);
        byte[] part = new byte[2048];
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Reads up to 2048 bytes at a time until all 3000 have come. A poll that times out returns
        // -1 and ends the loop, because only a positive count continues.
        for (int n; got.size() < burst.length && (n = poll(() -> serial.receive(part, part.length, 1))) > 0; )
        {
            got.write(part, 0, n);
        }
        assertArrayEquals(burst, got.toByteArray());
    }
}
