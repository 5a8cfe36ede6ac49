/*
 * Exercises the CDR marshalling streams and object reference strings of the ORB. Values written to
 * an output stream are read back in the same order from the input stream created from it, and
 * hand-built byte arrays check little-endian decoding, the GIOP 1.0 wide-character layout and
 * MARSHAL on broken strings. JUnit builds a new instance for each test, so each test gets its own
 * ORB from the field initializers, and destroy() shuts it down afterwards. The stream-format
 * service context is reached through the FormatORB subclass.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.IOR;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public class CDRStreamTest {
    /**
     * Lets the test call the stream-format getter from inside the ORB's package; init names this
     * class as the ORB class, which is why the cast there holds.
     */
    public static class FormatORB extends ORB {
        ServiceContext ctx() {
            return getStreamFormatVersionCtx();
        }
    }

    private FormatORB orb = init();
    /**
     * The key carries this ORB's transient server id so stringToObjectAndStreams can read the same
     * id back out of a parsed reference.
     */
    private ObjectKey key = new ObjectKey(3, orb.getTransientServerId(), new byte[] {1});
    private IOR ior = new IOR(orb, "IDL:E:1.0", "127.0.0.1", 1234, key);

    private static FormatORB init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", FormatORB.class.getName());
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        return (FormatORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    @After
    public void destroy() {
        orb.destroy();
    }

    @Test
    public void roundTrip() {
        CDROutputStream out = (CDROutputStream) orb.create_output_stream();
        out.write_octet((byte) 7);
        out.write_long(-2);
        out.write_boolean(true);
        // The narrow char stays in one byte while the wchar needs a wide encoding, so both
        // character paths are covered.
        out.write_char('\u00e9');
        out.write_wchar('\u20ac');
        out.write_short((short) -3);
        out.write_double(2.5);
        // An unsigned long travels as the same 32 bits, so -4 comes back as the int -4.
        out.write_ulong(-4);
        out.write_longlong(Long.MIN_VALUE);
        out.write_float(1.5f);
        out.write_string("h\u00e9");
        out.write_wstring("w\u20ac");
        out.write_long_array(new int[] {1, 2}, 0, 2);
        out.write_value("v");
        // Reads must follow the write order exactly, because each value's alignment padding
        // depends on the position reached so far.
        CDRInputStream in = (CDRInputStream) out.create_input_stream();
        assertEquals(7, in.read_octet());
        assertEquals(-2, in.read_long());
        assertTrue(in.read_boolean());
        assertEquals('\u00e9', in.read_char());
        assertEquals('\u20ac', in.read_wchar());
        assertEquals(-3, in.read_short());
        assertEquals(2.5, in.read_double(), 0);
        assertEquals(-4, in.read_ulong());
        assertEquals(Long.MIN_VALUE, in.read_longlong());
        assertEquals(1.5f, in.read_float(), 0);
        assertEquals("h\u00e9", in.read_string());
        assertEquals("w\u20ac", in.read_wstring());
        int[] l = new int[2];
        in.read_long_array(l, 0, 2);
        assertArrayEquals(new int[] {1, 2}, l);
        assertEquals("v", in.read_value());
    }

    @Test
    public void littleEndianEncapsulation() {
        byte[] b = {9, 9, 1, 0, 2, 1, 4, 3, 2, 1};
        // Little-endian bytes 2,1 give 0x0102 and bytes 4,3,2,1 give 0x01020304, so the short must
        // be read at index 4 and the long at index 6; the constructor's offset and the alignment
        // skip the bytes before them.
        CDRInputStream in = new CDRInputStream(null, b, b.length, true, 2, 2);
        assertEquals(0x0102, in.read_short());
        assertEquals(0x01020304, in.read_long());
    }

    @Test
    public void streamFormatContext() {
        ServiceContext ctx = orb.ctx();
        assertEquals(17, ctx.getId());
        assertArrayEquals(new byte[] {0, 2}, ctx.getData());
        // The same object comes back on a second call, so the context is built once and cached.
        assertSame(ctx, orb.ctx());
    }

    @Test
    public void giop10WideChars() {
        // A GIOP 1.0 stream with no ORB attached.
        CDROutputStream out = new CDROutputStream(null, (byte) 1, (byte) 0);
        out.write_octet((byte) 1);
        out.write_wchar('A');
        out.write_wstring("B");
        // Trace: octet 1 at 0, one pad byte, wchar 'A' as the two bytes 0,'A', then a length
        // aligned to index 4 of 2, which counts the character 'B' plus its null terminator, then
        // 0,'B' and 0,0.
        assertArrayEquals(new byte[] {1, 0, 0, 'A', 0, 0, 0, 2, 0, 'B', 0, 0}, out.toByteArray());
        CDRInputStream in = (CDRInputStream) out.create_input_stream();
        in.read_octet();
        assertEquals('A', in.read_wchar());
        assertEquals("B", in.read_wstring());
    }

    @Test
    public void badDataRaisesMarshal() {
        // A string must be rejected for each case: only three bytes where a four-byte length is
        // needed, a length whose first byte is 0xFF, a declared length of 9 with one byte present,
        // and a length of zero, which leaves no room for the terminating null.
        byte[][] cases = {{0, 0, 0}, {-1, 0, 0, 0, 0}, {0, 0, 0, 9, 'a'}, {0, 0, 0, 0}};
        for (int i = 0; i < cases.length; i++) {
            try {
                new CDRInputStream(null, cases[i], cases[i].length, false, 0, 2).read_string();
                // Only reached when no MARSHAL was thrown; the AssertionError is not caught by the
                // MARSHAL handler.
                fail();
            } catch (MARSHAL expected) {
            }
        }
    }

    private static IOR iorOf(org.omg.CORBA.Object obj) {
        // Relies on parsed and unmarshalled references being ObjectImpl instances backed by a
        // ClientDelegate.
        return (IOR) ((ClientDelegate) ((ObjectImpl) obj)._get_delegate()).marshal();
    }

    @Test
    public void stringToObjectAndStreams() {
        String s = ior.stringify();
        assertTrue(s.startsWith("IOR:"));
        // The upper-cased input must still parse, and the next assert shows it is re-stringified
        // to the original s.
        org.omg.CORBA.Object obj = orb.string_to_object(s.toUpperCase());
        assertEquals(ior, iorOf(obj));
        assertEquals(s, orb.object_to_string(obj));
        assertEquals(orb.getTransientServerId(), iorOf(obj).getProfile().getObjectKeyObject().getServerId());
        // A key made only from raw bytes carries no server id and reports -1.
        assertEquals(-1, new ObjectKey("INIT".getBytes()).getServerId());
        OutputStream out = orb.create_output_stream();
        out.write_Object(obj);
        out.write_Object(null);
        InputStream in = out.create_input_stream();
        assertEquals(ior, iorOf(in.read_Object()));
        assertNull(in.read_Object());
        // A null reference stringifies to a form that parses back to null.
        assertNull(orb.string_to_object(orb.object_to_string(null)));
    }

    @Test
    public void headlessGetsCallbackEndpoint() {
        ClientDelegate d = new ClientDelegate();
        // The inner IOR has no host and port 9; the delegate treats it as a client callback and
        // builds the callback IOR from the host and port it is given, which then equals ior.
        d.setOrb(orb, new IOR(orb, new IOR(orb, "IDL:E:1.0", null, 9, key).stringify()));
        assertTrue(d.isClientCallback());
        assertEquals(ior, d.getCallbackIOR("127.0.0.1", 1234));
    }

    @Test
    public void malformedStrings() {
        String s = ior.stringify();
        // The cases are a wrong prefix, an odd number of hex digits, a non-hex digit and a
        // reference cut short by 8 characters.
        String[] bad = {"IOX:00", "IOR:0", "IOR:0g", s.substring(0, s.length() - 8)};
        for (int i = 0; i < bad.length; i++) {
            try {
                new IOR(orb, bad[i]);
                fail(bad[i]);
            } catch (BAD_PARAM expected) {
            }
        }
    }
}
