package com.ibm.rmi.iiop;

import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;

/**
 * GIOP over TCP: the client side of GIOP and the transport manager that serves requests to a request handler.
 */
public class GIOPImpl implements ClientGIOP {
    private final TransportManager transportManager;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        transportManager = new TransportManager(orb, handler);
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }
}
