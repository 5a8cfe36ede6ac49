/*
 * Stub that toStub is expected to return when Jrmp is exported, following the RMI naming rule of
 * class name plus _Stub.
 */
package com.ibm.rmi.javax.rmi;

import java.rmi.server.*;

public class Jrmp_Stub extends RemoteStub {
    public Jrmp_Stub(RemoteRef ref) {
        super(ref);
    }
}
