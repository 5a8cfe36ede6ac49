package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * An IIOP profile: the endpoint and object key of a reference.
 */
public class Profile {
    private String host;
    private int port;
    private ObjectKey key;

    /** Creates a profile for the given endpoint and key. */
    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /** Returns the host name, "" when the profile has no endpoint. */
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Profile))
            return false;
        Profile p = (Profile) o;
        return host.equals(p.host) && port == p.port && key.equals(p.key);
    }

    public int hashCode() {
        return host.hashCode() ^ port ^ key.hashCode();
    }
}
