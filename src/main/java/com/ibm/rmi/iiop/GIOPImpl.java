/*
 * Routes client calls through the inherited connection table. createRequest picks or opens the
 * connection for the IOR profile's host and port and starts the message there. invoke hands the
 * finished stream back to that same connection and waits for its reply. locate combines both into
 * a LocateRequest.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;

/**
 * GIOP over TCP: the transport manager, and the client side of GIOP on its connections.
 */
public class GIOPImpl extends TransportManager implements ClientGIOP {
    public GIOPImpl(ORB orb, RequestHandler handler) {
        super(orb, handler);
    }

    public TransportManager getTransportManager() {
        return this;
    }

    /** A null operation makes a LocateRequest. */
    public ClientRequest createRequest(IOR ior, String operation) {
        return getConnection(ior.getProfile().getHost(), ior.getProfile().getPort())
                .createRequest(ior.getProfile().getObjectKeyObject(), operation);
    }

    public ClientResponse invoke(ClientRequest request) {
        IIOPOutputStream out = (IIOPOutputStream) request;
        return out.getConnection().invoke(out);
    }

    public IOR locate(IOR ior) {
        ClientResponse reply = invoke(createRequest(ior, null));
        // OBJECT_HERE keeps the IOR, and OBJECT_FORWARD reads the new IOR from the reply body; any
        // other status, including 0 for an unknown object, becomes OBJECT_NOT_EXIST.
        if (reply.getReplyStatus() == Connection.OBJECT_HERE)
            return ior;
        if (reply.getReplyStatus() == Connection.OBJECT_FORWARD)
            return new com.ibm.rmi.IOR(orb, reply.getInputStream());
        throw new org.omg.CORBA.OBJECT_NOT_EXIST();
    }
}
