package com.ibm.rmi.util;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Loads the ties and stubs of RMI-IIOP classes.
 */
public class Utility {
    /** @return a new tie (_&lt;Impl&gt;_Tie beside the class or a superclass) for the target, or null */
    public static Tie loadTie(Remote target) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the stub of the tie, cached for the tie, or null */
    public static Remote loadStub(Tie tie, Class stubClass, String remoteCodebase, boolean onlyMostDerived) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return a stub of the expected type for a local servant (a tie or a servant), or null */
    public static Object loadStub(Object servant, Class stubClass, Class expectedType, String remoteCodebase,
                                  boolean onlyMostDerived) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return a stub of the type over the object's delegate: _&lt;Interface&gt;_Stub, else a DynamicStub */
    public static Object loadStub(ObjectImpl narrowFrom, Class narrowTo) throws ClassNotFoundException {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Forget the stub cached for the tie. */
    public static void purgeStubForTie(Tie tie) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
