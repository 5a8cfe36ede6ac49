package com.ibm.rmi.util;

/**
 * Repository ids of Java types.
 */
public class RepositoryId {
    /** @return the repository id of the class ("RMI:name:0000000000000000" for an interface) */
    public static String createForAnyType(Class type) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
