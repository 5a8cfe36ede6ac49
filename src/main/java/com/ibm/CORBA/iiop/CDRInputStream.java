/*
 * Decodes CDR data from a byte array: primitives, arrays, ISO 8859-1 strings, wide strings, and
 * value types that are null or WStringValue. Every read goes through need, which pads to the
 * alignment counted from origin, checks the bytes against size and advances index. get assembles
 * integers in the current byte order. length checks a count before any string or array is built
 * from it. Object references are parsed by com.ibm.rmi.IOR and resolved by the ORB. TypeCodes and
 * Anys raise NO_IMPLEMENT.
 */
package com.ibm.CORBA.iiop;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * CDR decoder of either byte order; alignment counts from the buffer start or an encapsulation's byte-order octet.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    private com.ibm.rmi.corba.ORB orb;
    private byte[] buf;
    /**
     * index is the next byte to read, size is the exclusive end, and origin is the point alignment
     * counts from (0 unless an encapsulation).
     */
    private int index, size, origin;
    private boolean littleEndian;
    /**
     * The GIOP minor version; 2 or more selects the GIOP 1.2 wchar and wstring layouts.
     */
    private int minor;

    /** Reads buf up to size from start, for GIOP 1.ngs; inc: an encapsulation starts at start. */
    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, boolean inc, int start, int ngs) {
        this.orb = orb;
        this.buf = buf;
        this.size = size;
        this.index = start;
        this.minor = ngs;
        if (inc) {
            // origin is set before the byte-order octet is read, so later padding counts from it:
            // with start 5, a following long lands at 9, not 8.
            origin = start;
            littleEndian = read_boolean();
        }
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public int available() {
        return size - index;
    }

    // Aligns, then takes n bytes and returns their position.
    private int need(int align, int n) {
        // With origin 0, index 5 and align 4, the padding is (4 - 1) % 4 = 3, so p is 8. When
        // already aligned, the outer % turns 4 into 0.
        int p = index + (align - (index - origin) % align) % align;
        // p + n < 0 catches int overflow from a huge n.
        if (n < 0 || p + n > size || p + n < 0)
            throw new MARSHAL("Read past end of stream");
        index = p + n;
        return p;
    }

    // Reads an n-byte integer aligned on n.
    private long get(int n) {
        int p = need(n, n);
        long v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | (buf[littleEndian ? p + n - 1 - i : p + i] & 0xff);
        return v;
    }

    // Reads a length and checks that at least length * unit bytes are left.
    private int length(int unit) {
        int n = read_long();
        // Dividing available() avoids overflow in n * unit: with 10 bytes left and unit 2, n may
        // be at most 5.
        if (n < 0 || n > available() / unit)
            throw new MARSHAL("Bad length " + n);
        return n;
    }

    public boolean read_boolean() {
        return read_octet() != 0;
    }

    public char read_char() {
        return (char) (read_octet() & 0xff);
    }

    public char read_wchar() {
        // Before GIOP 1.2 a wchar is an aligned 2-byte integer in stream order; from 1.2 it is a
        // length octet that must be 2, then two unaligned big-endian bytes.
        if (minor < 2)
            return (char) get(2);
        if (read_octet() != 2)
            throw new MARSHAL("Bad wchar length");
        int p = need(1, 2);
        // The sign extension of buf[p] is dropped by the cast to char.
        return (char) ((buf[p] << 8) | (buf[p + 1] & 0xff));
    }

    public byte read_octet() {
        return buf[need(1, 1)];
    }

    public short read_short() {
        return (short) get(2);
    }

    public short read_ushort() {
        return read_short();
    }

    public int read_long() {
        return (int) get(4);
    }

    public int read_ulong() {
        return read_long();
    }

    public long read_longlong() {
        return get(8);
    }

    public long read_ulonglong() {
        return get(8);
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(get(8));
    }

    public String read_string() {
        int n = length(1);
        // The length counts the terminating NUL, so "Hi" arrives as 3; need takes all 3 bytes, but
        // only 2 become the String.
        if (n == 0)
            throw new MARSHAL("Bad string length 0");
        return new String(buf, need(1, n), n - 1, StandardCharsets.ISO_8859_1);
    }

    public String read_wstring() {
        // GIOP 1.2: byte length and big-endian UTF-16; before: char count with the terminating 0.
        if (minor >= 2) {
            int n = length(1);
            // Here n is a byte count, not a character count.
            return new String(buf, need(1, n), n, StandardCharsets.UTF_16BE);
        }
        int n = length(2);
        char[] c = new char[n];
        read_wchar_array(c, 0, n);
        // A trailing NUL char is dropped from the result.
        return new String(c, 0, n > 0 && c[n - 1] == 0 ? n - 1 : n);
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_char();
    }

    public void read_wchar_array(char[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_wchar();
    }

    public void read_octet_array(byte[] v, int off, int len) {
        // need checks the whole block, and rejects a negative len, before anything is copied.
        System.arraycopy(buf, need(1, len), v, off, len);
    }

    public void read_short_array(short[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_short();
    }

    public void read_ushort_array(short[] v, int off, int len) {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_long();
    }

    public void read_ulong_array(int[] v, int off, int len) {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = get(8);
    }

    public void read_ulonglong_array(long[] v, int off, int len) {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_float();
    }

    public void read_double_array(double[] v, int off, int len) {
        while (len-- > 0)
            v[off++] = read_double();
    }

    public org.omg.CORBA.Object read_Object() {
        // The IOR constructor reads its fields from this stream, and the ORB then turns the IOR
        // into an object.
        return orb.iorToObject(new com.ibm.rmi.IOR(orb, this));
    }

    /** Reads null or a WStringValue; other values raise MARSHAL. */
    public Serializable read_value() {
        int tag = read_long();
        if (tag == 0)
            return null;
        // Mirrors CDROutputStream.write_value: the tag, then the repository id, then the wstring
        // body.
        if (tag != CDROutputStream.WSTRING_VALUE_TAG || !CDROutputStream.WSTRING_VALUE_ID.equals(read_string()))
            throw new MARSHAL("Unsupported value");
        return read_wstring();
    }

    public Serializable read_value(Class clz) {
        // The class is ignored; the stream can only decode null or WStringValue values.
        return read_value();
    }

    public TypeCode read_TypeCode() {
        throw new NO_IMPLEMENT();
    }

    public Any read_any() {
        throw new NO_IMPLEMENT();
    }
}
