/*
 * Adapts the base CDR encoder to this ORB, with an int overload that narrows major and minor to
 * bytes.
 */
package com.ibm.rmi.iiop;

/**
 * CDR encoder of an IIOP ORB.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    public CDROutputStream(ORB orb) {
        super(orb);
    }

    public CDROutputStream(ORB orb, byte major, byte minor) {
        super(orb, major, minor);
    }

    public CDROutputStream(ORB orb, int major, int minor) {
        super(orb, (byte) major, (byte) minor);
    }
}
