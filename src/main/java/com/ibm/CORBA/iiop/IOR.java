package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {
    String getTypeId();

    /** Returns the IIOP profile, or null for a nil reference. */
    com.ibm.rmi.Profile getProfile();

    String stringify();
}
