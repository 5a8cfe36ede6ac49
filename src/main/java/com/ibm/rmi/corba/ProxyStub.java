package com.ibm.rmi.corba;

/**
 * Marks a stub that reaches a local servant without a proxy servant.
 */
public interface ProxyStub {
}
