package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {
    /** Returns the repository id of the object's type. */
    String getTypeId();

    /** Returns the IIOP profile, or null for a nil reference. */
    com.ibm.rmi.Profile getProfile();

    /** Returns the "IOR:" string form. */
    String stringify();
}
