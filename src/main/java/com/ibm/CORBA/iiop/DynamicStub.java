package com.ibm.CORBA.iiop;

/**
 * A stub made at run time as a java.lang.reflect.Proxy; getStub() is the CORBA stub it calls through.
 */
public interface DynamicStub {
    javax.rmi.CORBA.Stub getStub();
}
