package com.ibm.CORBA.iiop;

/**
 * A client request: the IIOPOutputStream the arguments are written to.
 */
public interface ClientRequest {
}
