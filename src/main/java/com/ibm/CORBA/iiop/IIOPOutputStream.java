/*
 * Builds one GIOP message in memory. The constructor writes a 12-byte header with type and size
 * left at 0. The caller sets the type, writes the message, calls alignBody before a GIOP 1.2 body,
 * and finally calls getMessage, which patches the size.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A GIOP message being written for a connection.
 */
public class IIOPOutputStream extends CDROutputStream implements ClientRequest, ServerResponse {
    protected final Connection connection;

    public IIOPOutputStream(com.ibm.rmi.corba.ORB orb, Connection connection) {
        this(orb, connection, (byte) 1, (byte) 2);
    }

    public IIOPOutputStream(com.ibm.rmi.corba.ORB orb, Connection connection, byte major, byte minor) {
        super(orb, major, minor);
        this.connection = connection;
        // Header layout: magic 0-3, version 4-5, flags 6 (0 is big-endian, as CDROutputStream
        // writes), type 7, size 8-11.
        write_octet_array(new byte[] { 'G', 'I', 'O', 'P', major, minor, 0, 0, 0, 0, 0, 0 }, 0, 12);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setMessageType(int type) {
        buf[7] = (byte) type;
    }

    /** Pad to the 8-byte boundary a GIOP 1.2 body starts on. */
    public void alignBody() {
        while (index % 8 != 0)
            write_octet((byte) 0);
    }

    public byte[] getMessage() {
        // The size excludes the 12-byte header: with index 40 it is 28, stored big-endian at 8-11.
        int size = index - 12;
        for (int i = 0; i < 4; i++)
            buf[8 + i] = (byte) (size >>> (24 - 8 * i));
        return toByteArray();
    }
}
