package com.ibm.CORBA.iiop;

/**
 * The reply a client ORB received for a request.
 */
public interface ClientResponse {
}
