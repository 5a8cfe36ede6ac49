package com.ibm.CORBA.iiop;

/**
 * Serves the objects whose keys carry its subcontract id.
 */
public interface ServerSubcontract {
    ServerResponse dispatch(ServerRequest request);

    /** OBJECT_NOT_EXIST when the key is not served here. */
    IOR locate(ObjectKey key);

    /** true if getServant gives servants for local calls */
    boolean isServantSupported();

    Object getServant(ObjectKey key);
}
