package com.ibm.CORBA.iiop;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * CDR decoder.  Reads data of either byte order from a buffer, aligning each
 * primitive on its size measured from the start of the buffer or, for an
 * encapsulation, from its byte-order octet.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    protected com.ibm.rmi.corba.ORB orb;
    protected byte[] buf;
    /** Next read position. */
    protected int index;
    /** End of the valid data in buf. */
    protected int size;
    protected boolean littleEndian;
    /** Negotiated GIOP minor version; it picks the wchar encoding. */
    protected int minor = 2;
    // Origin of alignment.
    private int origin;

    /** Reads buf from index start to its end. */
    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int start) {
        this(orb, buf, buf.length, false, start, 2);
    }

    /** Reads the first size bytes of buf from index start, for GIOP 1.ngs. */
    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, int start, int ngs) {
        this(orb, buf, size, false, start, ngs);
    }

    /** Reads the first size bytes of buf, an encapsulation when inc is true. */
    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, boolean inc) {
        this(orb, buf, size, inc, 0, 2);
    }

    /**
     * Reads the first size bytes of buf from index start, for GIOP 1.ngs.  When inc is
     * true, buf holds an encapsulation whose byte-order octet is at start.
     */
    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, boolean inc, int start, int ngs) {
        if (size < 0 || size > buf.length || start < 0)
            throw new MARSHAL("Bad stream bounds");
        this.orb = orb;
        this.buf = buf;
        this.size = size;
        this.index = start;
        this.minor = ngs;
        if (inc) {
            origin = start;
            littleEndian = read_boolean();
        }
    }

    /** Sets the byte order of the data that follows. */
    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    /** Returns the count of bytes left. */
    public int available() {
        return size - index;
    }

    // Skips to the alignment and returns the position of the next n bytes.
    private int need(int align, int n) {
        int p = index + (align - (index - origin) % align) % align;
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
        if (n < 0 || n > (size - index) / unit)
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
        if (minor < 2)
            return (char) get(2);
        if (read_octet() != 2)
            throw new MARSHAL("Bad wchar length");
        int p = need(1, 2);
        return (char) ((buf[p] << 8) | (buf[p + 1] & 0xff));
    }

    public byte read_octet() {
        return buf[need(1, 1)];
    }

    public short read_short() {
        return (short) get(2);
    }

    public short read_ushort() {
        return (short) get(2);
    }

    public int read_long() {
        return (int) get(4);
    }

    public int read_ulong() {
        return (int) get(4);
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
        return Double.longBitsToDouble(read_longlong());
    }

    public String read_string() {
        int n = length(1);
        if (n == 0)
            throw new MARSHAL("Bad string length 0");
        char[] c = new char[n - 1];
        read_char_array(c, 0, n - 1);
        read_octet();
        return new String(c);
    }

    public String read_wstring() {
        if (minor >= 2) {
            // Big-endian UTF-16 code units.
            int p = need(1, length(1));
            char[] c = new char[(index - p) / 2];
            for (int i = 0; i < c.length; i++, p += 2)
                c[i] = (char) ((buf[p] << 8) | (buf[p + 1] & 0xff));
            return new String(c);
        }
        int n = length(2);
        char[] c = new char[n];
        for (int i = 0; i < n; i++)
            c[i] = (char) get(2);
        // Drop the terminating 0.
        return new String(c, 0, n > 0 && c[n - 1] == 0 ? n - 1 : n);
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = read_char();
    }

    public void read_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = read_wchar();
    }

    public void read_octet_array(byte[] v, int off, int len) {
        System.arraycopy(buf, need(1, len), v, off, len);
    }

    public void read_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = (short) get(2);
    }

    public void read_ushort_array(short[] v, int off, int len) {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = (int) get(4);
    }

    public void read_ulong_array(int[] v, int off, int len) {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = get(8);
    }

    public void read_ulonglong_array(long[] v, int off, int len) {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = read_float();
    }

    public void read_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++)
            v[i] = read_double();
    }

    /** Reads an IOR and returns a stub for it, or null for a nil IOR. */
    public org.omg.CORBA.Object read_Object() {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, this);
        return ior.isNil() ? null : orb.iorToObject(ior);
    }

    public org.omg.CORBA.Object read_Object(Class clz) {
        return read_Object();
    }

    /** Reads null or a WStringValue; other values raise MARSHAL. */
    public Serializable read_value() {
        int tag = read_long();
        if (tag == 0)
            return null;
        if (tag != CDROutputStream.WSTRING_VALUE_TAG || !CDROutputStream.WSTRING_VALUE_ID.equals(read_string()))
            throw new MARSHAL("Unsupported value");
        return read_wstring();
    }

    public Serializable read_value(Class clz) {
        return read_value();
    }

    public TypeCode read_TypeCode() {
        throw new NO_IMPLEMENT();
    }

    public Any read_any() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }
}
