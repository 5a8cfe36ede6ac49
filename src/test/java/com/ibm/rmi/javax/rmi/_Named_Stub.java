/*
 * Client stub for Named that adds only its repository ID to inherited Stub behaviour.
 */
package com.ibm.rmi.javax.rmi;

public class _Named_Stub extends javax.rmi.CORBA.Stub implements Named {
    public String[] _ids() {
        return new String[] { "RMI:com.ibm.rmi.javax.rmi.Named:0000000000000000" };
    }
}
