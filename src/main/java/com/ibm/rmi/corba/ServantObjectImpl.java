package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

/**
 * The servant object of a client delegate.  The base object is the delegate's local servant and holds the count of
 * calls in progress; each call gets its own object that refers to the base.
 */
public class ServantObjectImpl extends ServantObject {
    /** True when the server delegate's preinvoke ran for this call. */
    public boolean preinvoked;
    /** What the server delegate's preinvoke returned. */
    public Object cookie;
    /** The base object that counts the requests. */
    public ServantObjectImpl baseServantObject;

    protected final ORB orb;

    /** A base servant object. */
    public ServantObjectImpl(ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** The servant object of one call on the base. */
    public ServantObjectImpl(ORB orb, ServantObjectImpl base) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the number of calls in progress on the base */
    public int requestCount() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the count after incrementing it */
    public int incrementRequestCounter() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the count after decrementing it */
    public int decrementRequestCounter() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
