package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A GIOP message written for a connection.
 */
public class IIOPOutputStream extends CDROutputStream {
    protected final Connection connection;

    public IIOPOutputStream(com.ibm.rmi.corba.ORB orb, Connection connection) {
        super(orb);
        this.connection = connection;
    }

    public IIOPOutputStream(com.ibm.rmi.corba.ORB orb, Connection connection, byte major, byte minor) {
        super(orb, major, minor);
        this.connection = connection;
    }
}
