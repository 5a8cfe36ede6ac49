package com.ibm.rmi.iiop;

/**
 * CDR decoder of an IIOP ORB.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {
    /** Reads buf from index start to its end. */
    public CDRInputStream(ORB orb, byte[] buf, int start) {
        super(orb, buf, start);
    }

    /** Reads the first size bytes of buf from index start, for GIOP 1.ngs. */
    public CDRInputStream(ORB orb, byte[] buf, int size, int start, int ngs) {
        super(orb, buf, size, start, ngs);
    }

    /** Reads the first size bytes of buf, an encapsulation when inc is true. */
    public CDRInputStream(ORB orb, byte[] buf, int size, boolean inc) {
        super(orb, buf, size, inc);
    }

    /** Reads an encapsulation or not from index start, for GIOP 1.ngs. */
    public CDRInputStream(ORB orb, byte[] buf, int size, boolean inc, int start, int ngs) {
        super(orb, buf, size, inc, start, ngs);
    }
}
