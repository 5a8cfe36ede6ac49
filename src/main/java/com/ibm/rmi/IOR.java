/*
 * Holds a reference as a type id and at most one IIOP profile, and converts it between the CDR
 * form, the "IOR:" hex string and a Profile. Parsing keeps the first IIOP profile and drops every
 * other profile. Writing emits either no profile, for a nil reference, or one IIOP 1.2 profile
 * carrying a single code-set component. equals and hashCode compare the re-encoded string, so two
 * references match exactly when type id, host, port and object key match.
 */
package com.ibm.rmi;

import java.util.HexFormat;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IOR with at most one IIOP profile; one with no host is headless: a callback reference, endpoint not known yet.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    private static final int TAG_INTERNET_IOP = 0;
    private static final int TAG_CODE_SETS = 1;

    private com.ibm.rmi.corba.ORB orb;
    private String typeId;
    private Profile profile;

    /** Creates an IOR with one IIOP 1.2 profile; a null or empty host makes it headless. */
    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key) {
        this.orb = orb;
        this.typeId = typeId;
        // A headless IOR gets host "" and port 0 whatever port was passed, and isHeadless tests
        // for that empty host.
        boolean headless = host == null || host.length() == 0;
        profile = new Profile(headless ? "" : host, headless ? 0 : port, key);
    }

    /** Parses the "IOR:" string form; a malformed string raises BAD_PARAM. */
    public IOR(com.ibm.rmi.corba.ORB orb, String str) {
        this.orb = orb;
        try {
            // The prefix test ignores case, so "ior:" parses too. An odd-length or non-hex tail
            // throws IllegalArgumentException, which the catch below turns into BAD_PARAM along
            // with any stream error.
            if (!str.regionMatches(true, 0, "IOR:", 0, 4))
                throw new IllegalArgumentException();
            byte[] b = HexFormat.of().parseHex(str, 4, str.length());
            read(new CDRInputStream(orb, b, b.length, true, 0, 2));
        } catch (RuntimeException e) {
            throw new BAD_PARAM("Bad IOR string: " + e);
        }
    }

    /** Reads an IOR, skipping profiles other than the first IIOP one. */
    public IOR(com.ibm.rmi.corba.ORB orb, InputStream in) {
        this.orb = orb;
        read(in);
    }

    private void read(InputStream in) {
        typeId = in.read_string();
        // A negative profile count reads as no profiles, leaving profile null and the IOR nil.
        for (int n = in.read_long(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = readOctets(in);
            // Later IIOP profiles and other tags are skipped, but readOctets has already consumed
            // their octets, so the outer stream stays aligned.
            if (tag == TAG_INTERNET_IOP && profile == null) {
                // Version, host, port and key; the components that follow are not needed.
                CDRInputStream p = new CDRInputStream(orb, data, data.length, true, 0, 2);
                // The two octets skipped here are the profile's major and minor version.
                p.read_octet();
                p.read_octet();
                // Masking turns the signed short back into 0..65535: port 50000 arrives as -15536
                // and becomes 50000 again.
                profile = new Profile(p.read_string(), p.read_ushort() & 0xffff, new ObjectKey(readOctets(p)));
            }
        }
    }

    private static byte[] readOctets(InputStream in) {
        int n = in.read_ulong();
        // A length above 2^31-1 reads as negative. Either that or a length past the remaining
        // bytes raises MARSHAL before any array is allocated.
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

    private CDROutputStream encapsulation() {
        CDROutputStream out = new CDROutputStream(orb);
        // Each encapsulation starts with its byte-order flag, which the nested profile and
        // component data both need.
        out.putEndian();
        return out;
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_long(profile == null ? 0 : 1);
        if (profile == null)
            return;
        out.write_ulong(TAG_INTERNET_IOP);
        CDROutputStream p = encapsulation();
        p.write_octet((byte) 1);
        p.write_octet((byte) 2);
        p.write_string(profile.getHost());
        // The cast keeps only the low 16 bits, so ports 32768..65535 travel as negative shorts and
        // come back through the mask in read.
        p.write_ushort((short) profile.getPort());
        writeOctets(p, profile.getObjectKeyObject().getBytes());
        // Exactly one tagged component follows, the code-set info, wrapped in its own
        // encapsulation.
        p.write_long(1);
        p.write_ulong(TAG_CODE_SETS);
        CDROutputStream c = encapsulation();
        new CodeSetComponentInfo().write(c);
        writeOctets(p, c.toByteArray());
        writeOctets(out, p.toByteArray());
    }

    /** Returns "IOR:" and the hex of an encapsulation of this IOR. */
    public String stringify() {
        // Writing into an encapsulation puts the byte-order flag first, so the hex string can be
        // parsed back by the string constructor.
        CDROutputStream out = encapsulation();
        write(out);
        return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
    }

    public boolean isNil() {
        return profile == null;
    }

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
        return o instanceof IOR && stringify().equals(((IOR) o).stringify());
    }

    public int hashCode() {
        return stringify().hashCode();
    }
}
