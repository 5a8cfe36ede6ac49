package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Handles the requests that a transport receives.
 */
public interface RequestHandler {
    /** Handle a Request message. */
    ServerResponse process(ServerRequest request);

    /** Handle a LocateRequest message. */
    IOR locate(ObjectKey key);
}
