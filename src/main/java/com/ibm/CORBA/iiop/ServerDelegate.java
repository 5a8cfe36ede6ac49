package com.ibm.CORBA.iiop;

/**
 * The ORB's own server subcontract: it holds the servants connected to the ORB and dispatches requests to them.
 */
public class ServerDelegate implements ServerSubcontract {
    /** The subcontract id that keys of connected servants carry. */
    public static final int SCID = 32;

    protected final com.ibm.rmi.corba.ORB orb;

    public ServerDelegate(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /**
     * Connect a servant (an ObjectImpl or a Servant).
     *
     * @return the new object key, carrying SCID and the ORB's server id
     */
    public ObjectKey register(Object servant) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Disconnect the servant with the key. @return the servant, or null */
    public Object unregister(ObjectKey key) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the servants connected now */
    public Object[] getServants() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Wait until no call is in progress on any servant. */
    public void waitForCompletion() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ServerResponse dispatch(ServerRequest request) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public IOR locate(ObjectKey key) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isServantSupported() {
        return true;
    }

    public Object getServant(ObjectKey key) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Called before a local call on a servant.
     *
     * @return a cookie handed back to doPostinvoke
     */
    public Object doPreinvoke(Object servant, String method) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Called after a local call on a servant whose doPreinvoke ran. */
    public void doPostinvoke(Object servant, String method, ServerRequest request, Object cookie, Throwable exception) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
