package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.rmi.RequestHandler;

/**
 * Owns the TCP listeners and connections of an ORB.
 */
public class TransportManager implements ORBForTransports {
    protected final ORB orb;
    protected final RequestHandler handler;

    public TransportManager(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.handler = handler;
    }

    /**
     * Listen for GIOP connections on the port (0 for an ephemeral one).
     *
     * @return the port listened on
     */
    public int createListener(int port) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the port of the first listener, or -1 when there is none */
    public int getListenerPort() {
        return -1;
    }

    public void shutdown() {
    }
}
