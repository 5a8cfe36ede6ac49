package com.ibm.CORBA.iiop;

/**
 * Maps object keys to the server subcontracts that serve them.  The ORB's own ServerDelegate is registered
 * when the registry is made.
 */
public class SubcontractRegistry {
    private final com.ibm.rmi.corba.ORB orb;
    private final ServerDelegate serverDelegate;

    public SubcontractRegistry(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
        this.serverDelegate = new ServerDelegate(orb);
    }

    /**
     * Register a server subcontract.
     *
     * @param scid           the name of the ServerSubcontract class
     * @param template_start the subcontract id that keys served by it carry
     * @param object_id_len  the length of their object ids, or -1 for any
     * @return true if registered, false if the id is taken or the class cannot be made
     */
    public boolean registerServerSubcontract(String scid, int template_start, int object_id_len) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the subcontract that serves the key, or null */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the ORB's own subcontract for connected servants */
    public ServerDelegate getServerDelegate() {
        return serverDelegate;
    }
}
