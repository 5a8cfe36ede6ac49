package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * The code sets of this ORB: ISO 8859-1 for char and UTF-16 for wchar, with no
 * conversion code sets.
 */
public class CodeSetComponentInfo {
    private static final int ISO_8859_1 = 0x00010001;
    private static final int UTF_16 = 0x00010109;

    /** Writes the body of a TAG_CODE_SETS component. */
    public void write(OutputStream out) {
        out.write_ulong(ISO_8859_1);
        out.write_ulong(0);
        out.write_ulong(UTF_16);
        out.write_ulong(0);
    }
}
