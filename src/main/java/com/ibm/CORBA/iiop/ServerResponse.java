package com.ibm.CORBA.iiop;

/**
 * The reply a server ORB sends for a request: an IIOPOutputStream.
 */
public interface ServerResponse {
}
