package com.ibm.CORBA.iiop;

/**
 * A request being marshalled by a client ORB.
 */
public interface ClientRequest {
}
