/*
 * Gives the JRMP stub of an exported object, or null when it is not exported, and forcibly
 * unexports objects from JRMP even while calls are pending.
 */
package com.ibm.rmi.util;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.*;

/**
 * The JRMP side of PortableRemoteObject.
 */
public class JDKBridge {
    public static Remote getJRMPStub(Remote target) {
        try {
            return RemoteObject.toStub(target);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    public static void unexportJRMP(Remote target) throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(target, true);
    }
}
