package com.ibm.rmi.iiop;

/**
 * CDR encoder of an IIOP ORB.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    /** Creates a stream for GIOP 1.2. */
    public CDROutputStream(ORB orb) {
        super(orb);
    }

    /** Creates a stream for the given GIOP version. */
    public CDROutputStream(ORB orb, byte major, byte minor) {
        super(orb, major, minor);
    }

    /** Creates a stream for the given GIOP version. */
    public CDROutputStream(ORB orb, int major, int minor) {
        super(orb, major, minor);
    }
}
