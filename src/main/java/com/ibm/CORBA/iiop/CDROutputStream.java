/*
 * Encodes CDR data into a growing byte array, always big-endian, with alignment counted from the
 * buffer start. reserve pads and grows the buffer, and put writes the low bytes of a value.
 * Strings are written as ISO 8859-1 with a NUL, and wchar and wstring layouts depend on the GIOP
 * minor version. Values are null or a String written as a WStringValue, which
 * CDRInputStream.read_value reads back. toByteArray and create_input_stream hand the written bytes
 * to readers.
 */
package com.ibm.CORBA.iiop;

import java.io.Serializable;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * CDR encoder: big-endian data in a growing buffer, each primitive aligned on its size.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    /**
     * Both constants are read by CDRInputStream.read_value and must match what it expects.
     */
    static final int WSTRING_VALUE_TAG = 0x7fffff02;
    static final String WSTRING_VALUE_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    protected com.ibm.rmi.corba.ORB orb;
    protected byte[] buf = new byte[256];
    /** Count of bytes written. */
    protected int index;
    /** GIOP version; minor picks the wchar encoding. */
    protected byte major = 1, minor = 2;

    public CDROutputStream(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public CDROutputStream(com.ibm.rmi.corba.ORB orb, byte major, byte minor) {
        this(orb);
        this.major = major;
        this.minor = minor;
    }

    // Aligns (bytes past index are still 0), makes room for n bytes and returns where they go.
    private int reserve(int align, int n) {
        // index 5 with align 8 pads to p = 8. Math.max lets one large write grow the buffer beyond
        // double in a single copy.
        int p = index + (align - index % align) % align;
        if (p + n > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, p + n));
        index = p + n;
        return p;
    }

    // Writes the low n bytes of v, big-endian, aligned on n.
    private void put(long v, int n) {
        int p = reserve(n, n);
        // put(0x0102, 2) writes 01 then 02, high byte first, to match the false byte-order flag
        // from putEndian.
        for (int i = n - 1; i >= 0; i--)
            buf[p++] = (byte) (v >>> (i * 8));
    }

    public void write_boolean(boolean v) {
        put(v ? 1 : 0, 1);
    }

    public void write_char(char c) {
        // ISO 8859-1 holds only chars up to 0xff in a single octet.
        if (c > 0xff)
            throw new DATA_CONVERSION("Not ISO 8859-1: " + (int) c);
        put(c, 1);
    }

    public void write_wchar(char c) {
        if (minor >= 2) {
            // GIOP 1.2 wchar: a length octet of 2, then the high and low bytes without alignment,
            // as read_wchar expects.
            put(2, 1);
            put(c >> 8, 1);
            put(c, 1);
        } else
            put(c, 2);
    }

    public void write_octet(byte v) {
        put(v, 1);
    }

    public void write_short(short v) {
        put(v, 2);
    }

    public void write_ushort(short v) {
        write_short(v);
    }

    public void write_long(int v) {
        put(v, 4);
    }

    public void write_ulong(int v) {
        write_long(v);
    }

    public void write_longlong(long v) {
        put(v, 8);
    }

    public void write_ulonglong(long v) {
        write_longlong(v);
    }

    public void write_float(float v) {
        put(Float.floatToIntBits(v), 4);
    }

    public void write_double(double v) {
        put(Double.doubleToLongBits(v), 8);
    }

    public void write_string(String s) {
        if (s == null)
            throw new BAD_PARAM("null string");
        // The length counts the NUL: "Hi" is written as 3, 'H', 'i', 0.
        write_ulong(s.length() + 1);
        write_char_array(s.toCharArray(), 0, s.length());
        put(0, 1);
    }

    public void write_wstring(String s) {
        if (s == null)
            throw new BAD_PARAM("null wstring");
        // GIOP 1.2: byte length, no terminator; before: char count with the terminating 0.
        String t = minor >= 2 ? s : s + '\0';
        // "Hi" at GIOP 1.2 gives length 4 and two chars; before 1.2 it gives 3 and 'H', 'i', 0.
        // Each char is an aligned 2-byte unit.
        write_ulong(minor >= 2 ? t.length() * 2 : t.length());
        for (int i = 0; i < t.length(); i++)
            put(t.charAt(i), 2);
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        while (len-- > 0)
            write_boolean(v[off++]);
    }

    public void write_char_array(char[] v, int off, int len) {
        while (len-- > 0)
            write_char(v[off++]);
    }

    public void write_wchar_array(char[] v, int off, int len) {
        while (len-- > 0)
            write_wchar(v[off++]);
    }

    public void write_octet_array(byte[] v, int off, int len) {
        // reserve runs first and grows the buffer to fit len bytes before the copy.
        System.arraycopy(v, off, buf, reserve(1, len), len);
    }

    public void write_short_array(short[] v, int off, int len) {
        while (len-- > 0)
            write_short(v[off++]);
    }

    public void write_ushort_array(short[] v, int off, int len) {
        write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        while (len-- > 0)
            write_long(v[off++]);
    }

    public void write_ulong_array(int[] v, int off, int len) {
        write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        while (len-- > 0)
            write_longlong(v[off++]);
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        while (len-- > 0)
            write_float(v[off++]);
    }

    public void write_double_array(double[] v, int off, int len) {
        while (len-- > 0)
            write_double(v[off++]);
    }

    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // A nil reference is an empty type id followed by a zero profile count.
            write_string("");
            write_long(0);
        } else
            ((com.ibm.rmi.IOR) orb.objectToIOR(obj)).write(this);
    }

    /** Writes null or a String as a WStringValue; other values raise MARSHAL. */
    public void write_value(Serializable value) {
        if (value == null)
            write_long(0);
        else if (value instanceof String) {
            // A String goes out as the WStringValue tag, its repository id, then the wstring body.
            write_long(WSTRING_VALUE_TAG);
            write_string(WSTRING_VALUE_ID);
            write_wstring((String) value);
        } else
            throw new MARSHAL("Unsupported value type " + value.getClass().getName());
    }

    public void write_value(Serializable value, Class clz) {
        write_value(value);
    }

    public void write_TypeCode(TypeCode tc) {
        throw new NO_IMPLEMENT();
    }

    public void write_any(Any any) {
        throw new NO_IMPLEMENT();
    }

    /** Writes the big-endian byte-order octet that starts an encapsulation. */
    public void putEndian() {
        // false is the big-endian flag, which matches every put.
        write_boolean(false);
    }

    public byte[] toByteArray() {
        // Only the written bytes are copied; the buffer may be longer.
        return Arrays.copyOf(buf, index);
    }

    public void releaseBuffer() {
        // After this, any write or toByteArray throws NullPointerException.
        buf = null;
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // The reader starts at byte 0 with no encapsulation and defaults to big-endian, matching
        // this stream; minor keeps the wchar layout the same.
        return new CDRInputStream(orb, toByteArray(), index, false, 0, minor);
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }
}
