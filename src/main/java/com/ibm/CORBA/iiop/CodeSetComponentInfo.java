package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * This ORB's code sets: ISO 8859-1 for char, UTF-16 for wchar, no conversion code sets.
 */
public class CodeSetComponentInfo {
    /** Writes the body of a TAG_CODE_SETS component. */
    public void write(OutputStream out) {
        out.write_ulong(0x00010001);
        out.write_ulong(0);
        out.write_ulong(0x00010109);
        out.write_ulong(0);
    }
}
