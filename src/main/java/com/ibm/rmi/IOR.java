package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IOR with at most one IIOP profile.  A profile without a host is headless:
 * a callback reference whose endpoint is not known yet.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    private static final int TAG_INTERNET_IOP = 0;
    private static final int TAG_CODE_SETS = 1;

    private com.ibm.rmi.corba.ORB orb;
    private String typeId = "";
    private Profile profile;

    /**
     * Creates an IOR with one IIOP 1.2 profile; a null or empty host makes a
     * headless IOR.
     */
    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key) {
        this.orb = orb;
        this.typeId = typeId;
        boolean headless = host == null || host.length() == 0;
        profile = new Profile(headless ? "" : host, headless ? 0 : port, key);
    }

    /** Parses the "IOR:" string form; a malformed string raises BAD_PARAM. */
    public IOR(com.ibm.rmi.corba.ORB orb, String str) {
        this.orb = orb;
        if (str == null || !str.regionMatches(true, 0, "IOR:", 0, 4) || str.length() % 2 != 0)
            throw new BAD_PARAM("Bad IOR string");
        byte[] b = new byte[(str.length() - 4) / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(str.charAt(4 + 2 * i), 16);
            int lo = Character.digit(str.charAt(5 + 2 * i), 16);
            if (hi < 0 || lo < 0)
                throw new BAD_PARAM("Bad hex in IOR string");
            b[i] = (byte) (hi << 4 | lo);
        }
        try {
            read(new CDRInputStream(orb, b, b.length, true));
        } catch (MARSHAL e) {
            throw new BAD_PARAM("Bad IOR string: " + e.getMessage());
        }
    }

    /** Reads an IOR from a stream, skipping profiles other than the first IIOP one. */
    public IOR(com.ibm.rmi.corba.ORB orb, InputStream in) {
        this.orb = orb;
        read(in);
    }

    private void read(InputStream in) {
        typeId = in.read_string();
        int n = in.read_long();
        for (int i = 0; i < n; i++) {
            int tag = in.read_ulong();
            byte[] data = readOctets(in);
            if (tag == TAG_INTERNET_IOP && profile == null) {
                // Version, host, port and key; the components that follow are not needed.
                CDRInputStream p = new CDRInputStream(orb, data, data.length, true);
                p.read_octet();
                p.read_octet();
                String host = p.read_string();
                int port = p.read_ushort() & 0xffff;
                profile = new Profile(host, port, new ObjectKey(readOctets(p)));
            }
        }
    }

    private static byte[] readOctets(InputStream in) {
        int n = in.read_ulong();
        if (n < 0 || n > ((CDRInputStream) in).available())
            throw new MARSHAL("Bad sequence length " + n);
        byte[] b = new byte[n];
        in.read_octet_array(b, 0, n);
        return b;
    }

    private static void writeOctets(OutputStream out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /** Writes the IOR to a stream. */
    public void write(OutputStream out) {
        out.write_string(typeId);
        if (profile == null) {
            out.write_long(0);
            return;
        }
        out.write_long(1);
        out.write_ulong(TAG_INTERNET_IOP);
        CDROutputStream p = new CDROutputStream(orb);
        p.putEndian();
        p.write_octet((byte) 1);
        p.write_octet((byte) 2);
        p.write_string(profile.getHost());
        p.write_ushort((short) profile.getPort());
        writeOctets(p, profile.getObjectKeyObject().getBytes());
        p.write_long(1);
        p.write_ulong(TAG_CODE_SETS);
        CDROutputStream c = new CDROutputStream(orb);
        c.putEndian();
        new CodeSetComponentInfo().write(c);
        writeOctets(p, c.toByteArray());
        writeOctets(out, p.toByteArray());
    }

    /** Returns "IOR:" and the hex of an encapsulation of this IOR. */
    public String stringify() {
        CDROutputStream out = new CDROutputStream(orb);
        out.putEndian();
        write(out);
        byte[] b = out.toByteArray();
        StringBuffer sb = new StringBuffer("IOR:");
        for (int i = 0; i < b.length; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        return sb.toString();
    }

    /** True for a reference with no IIOP profile. */
    public boolean isNil() {
        return profile == null;
    }

    /** True for a callback reference with no endpoint. */
    public boolean isHeadless() {
        return profile != null && profile.getHost().length() == 0;
    }

    public String getTypeId() {
        return typeId;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IOR))
            return false;
        IOR ior = (IOR) o;
        return typeId.equals(ior.typeId) && (profile == null ? ior.profile == null : profile.equals(ior.profile));
    }

    public int hashCode() {
        return typeId.hashCode() ^ (profile == null ? 0 : profile.hashCode());
    }
}
