/*
 * Adapts the base CDR decoder's constructor to this ORB's type and fills in defaults when they are
 * not given: false for inc, start 0, 2 for ngs, and the whole array as size.
 */
package com.ibm.rmi.iiop;

/**
 * CDR decoder of an IIOP ORB.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {
    public CDRInputStream(ORB orb, byte[] buf, int start) {
        super(orb, buf, buf.length, false, start, 2);
    }

    public CDRInputStream(ORB orb, byte[] buf, int size, int start, int ngs) {
        super(orb, buf, size, false, start, ngs);
    }

    public CDRInputStream(ORB orb, byte[] buf, int size, boolean inc) {
        super(orb, buf, size, inc, 0, 2);
    }

    public CDRInputStream(ORB orb, byte[] buf, int size, boolean inc, int start, int ngs) {
        super(orb, buf, size, inc, start, ngs);
    }
}
