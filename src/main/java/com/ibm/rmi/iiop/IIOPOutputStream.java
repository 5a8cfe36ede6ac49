/*
 * Ties the base GIOP message stream to this ORB and the Connection it belongs to.
 */
package com.ibm.rmi.iiop;

/**
 * The IIOP ORB's GIOP message stream.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.IIOPOutputStream {
    public IIOPOutputStream(ORB orb, Connection connection) {
        super(orb, connection);
    }

    public IIOPOutputStream(ORB orb, Connection connection, byte major, byte minor) {
        super(orb, connection, major, minor);
    }
}
