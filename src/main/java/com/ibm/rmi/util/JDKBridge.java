package com.ibm.rmi.util;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

/**
 * The JRMP side of PortableRemoteObject.
 */
public class JDKBridge {
    /** @return the JRMP stub of an object exported to JRMP, or null */
    public static Remote getJRMPStub(Remote target) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Unexport an object from JRMP. */
    public static void unexportJRMP(Remote target) throws NoSuchObjectException {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
