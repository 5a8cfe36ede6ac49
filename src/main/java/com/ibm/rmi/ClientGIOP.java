package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

/**
 * The client side of GIOP.
 */
public interface ClientGIOP {
    /** The arguments are written to the request returned. */
    ClientRequest createRequest(IOR ior, String operation);

    ClientResponse invoke(ClientRequest request);

    /** @return this IOR, or where the server forwards to; OBJECT_NOT_EXIST when the object is unknown */
    IOR locate(IOR ior);
}
