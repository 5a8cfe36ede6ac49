package com.ibm.CORBA.iiop;

/**
 * A stub made at run time as a java.lang.reflect.Proxy for a remote interface that has no generated stub.
 */
public interface DynamicStub {
    /** @return the CORBA stub the proxy calls through */
    javax.rmi.CORBA.Stub getStub();
}
