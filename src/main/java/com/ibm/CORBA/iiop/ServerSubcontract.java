package com.ibm.CORBA.iiop;

/**
 * Serves the objects whose keys carry its subcontract id.
 */
public interface ServerSubcontract {
    /** Dispatch a request to its object and return the reply. */
    ServerResponse dispatch(ServerRequest request);

    /**
     * @return the IOR of the object with the key
     * @throws org.omg.CORBA.OBJECT_NOT_EXIST when no such object is served here
     */
    IOR locate(ObjectKey key);

    /** @return true if getServant may give a servant for local calls */
    boolean isServantSupported();

    /** @return the servant for the key, or null */
    Object getServant(ObjectKey key);
}
