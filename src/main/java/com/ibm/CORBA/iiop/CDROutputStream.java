package com.ibm.CORBA.iiop;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * CDR encoder.  Writes big-endian data into a growing buffer, aligning each
 * primitive on its size measured from the start of the buffer.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    static final int WSTRING_VALUE_TAG = 0x7fffff02;
    static final String WSTRING_VALUE_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    protected com.ibm.rmi.corba.ORB orb;
    protected byte[] buf = new byte[256];
    /** Next write position, which is also the count of bytes written. */
    protected int index;
    /** GIOP version; the minor version picks the wchar encoding. */
    protected byte major = 1, minor = 2;

    /** Creates a stream for GIOP 1.2. */
    public CDROutputStream(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Creates a stream for the given GIOP version. */
    public CDROutputStream(com.ibm.rmi.corba.ORB orb, byte major, byte minor) {
        this(orb);
        this.major = major;
        this.minor = minor;
    }

    /** Creates a stream for the given GIOP version. */
    public CDROutputStream(com.ibm.rmi.corba.ORB orb, int major, int minor) {
        this(orb, (byte) major, (byte) minor);
    }

    // Pads to the alignment, makes room for n bytes and returns where they go.
    private int reserve(int align, int n) {
        int pad = (align - index % align) % align;
        if (index + pad + n > buf.length) {
            byte[] b = new byte[Math.max(buf.length * 2, index + pad + n)];
            System.arraycopy(buf, 0, b, 0, index);
            buf = b;
        }
        while (pad-- > 0)
            buf[index++] = 0;
        int p = index;
        index += n;
        return p;
    }

    // Writes the low n bytes of v, big-endian, aligned on n.
    private void put(long v, int n) {
        int p = reserve(n, n);
        for (int i = n - 1; i >= 0; i--)
            buf[p++] = (byte) (v >>> (i * 8));
    }

    public void write_boolean(boolean v) {
        put(v ? 1 : 0, 1);
    }

    public void write_char(char c) {
        if (c > 0xff)
            throw new DATA_CONVERSION("Not an ISO 8859-1 char: " + (int) c);
        put(c, 1);
    }

    public void write_wchar(char c) {
        if (minor >= 2) {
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
        put(v, 2);
    }

    public void write_long(int v) {
        put(v, 4);
    }

    public void write_ulong(int v) {
        put(v, 4);
    }

    public void write_longlong(long v) {
        put(v, 8);
    }

    public void write_ulonglong(long v) {
        put(v, 8);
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
        write_ulong(s.length() + 1);
        for (int i = 0; i < s.length(); i++)
            write_char(s.charAt(i));
        put(0, 1);
    }

    public void write_wstring(String s) {
        if (s == null)
            throw new BAD_PARAM("null wstring");
        // GIOP 1.2: byte length, no terminator; before: char count with the terminating 0.
        int n = s.length();
        write_ulong(minor >= 2 ? n * 2 : n + 1);
        for (int i = 0; i < n; i++)
            put(s.charAt(i), 2);
        if (minor < 2)
            put(0, 2);
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            write_boolean(v[i]);
    }

    public void write_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            write_char(v[i]);
    }

    public void write_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            write_wchar(v[i]);
    }

    public void write_octet_array(byte[] v, int off, int len) {
        System.arraycopy(v, off, buf, reserve(1, len), len);
    }

    public void write_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            put(v[i], 2);
    }

    public void write_ushort_array(short[] v, int off, int len) {
        write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            put(v[i], 4);
    }

    public void write_ulong_array(int[] v, int off, int len) {
        write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            put(v[i], 8);
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            write_float(v[i]);
    }

    public void write_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            write_double(v[i]);
    }

    /** Writes the IOR of the object, or a nil IOR for null. */
    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj == null) {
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

    /** Writes the byte-order octet (big-endian) that starts an encapsulation. */
    public void putEndian() {
        write_boolean(false);
    }

    /** Returns a copy of the bytes written. */
    public byte[] toByteArray() {
        byte[] b = new byte[index];
        System.arraycopy(buf, 0, b, 0, index);
        return b;
    }

    /** Drops the buffer once the stream is no longer needed. */
    public void releaseBuffer() {
        buf = null;
    }

    /** Returns an input stream over the bytes written. */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        return new CDRInputStream(orb, toByteArray(), index, 0, minor);
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }
}
