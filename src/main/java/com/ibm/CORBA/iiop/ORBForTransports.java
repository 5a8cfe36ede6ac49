package com.ibm.CORBA.iiop;

/**
 * What the transport manager offers to the ORB without a state check.
 */
public interface ORBForTransports {
    /** Close every listener and connection. */
    void shutdown();
}
