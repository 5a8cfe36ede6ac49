package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Handles the Request and LocateRequest messages that a transport receives.
 */
public interface RequestHandler {
    ServerResponse process(ServerRequest request);

    IOR locate(ObjectKey key);
}
