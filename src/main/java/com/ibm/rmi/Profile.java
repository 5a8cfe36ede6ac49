package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * An IIOP profile: the endpoint and object key of a reference.
 */
public class Profile {
    private String host;
    private int port;
    private ObjectKey key;

    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }
}
