/*
 * Keeps one request counter shared by a servant object and every per-call object made from it:
 * each per-call object copies the base's tie and servant, and every count change locks the base,
 * so concurrent calls update one total.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

/**
 * A client delegate's local servant (the base, which counts calls in progress), or one call on it.
 */
public class ServantObjectImpl extends ServantObject {
    public boolean preinvoked;
    public Object cookie;
    public ServantObjectImpl baseServantObject;

    private int requestCount;

    public ServantObjectImpl(ORB orb) {
        // A base is its own base, so its counter is the shared one.
        baseServantObject = this;
    }

    public ServantObjectImpl(ORB orb, ServantObjectImpl base) {
        baseServantObject = base;
        tie = base.tie;
        servant = base.servant;
    }

    public int requestCount() {
        return addRequests(0);
    }

    public int incrementRequestCounter() {
        return addRequests(1);
    }

    public int decrementRequestCounter() {
        return addRequests(-1);
    }

    /**
     * Adds delta under the base's lock and returns the new total; a delta of 0 only reads it.
     */
    private int addRequests(int delta) {
        synchronized (baseServantObject) {
            return baseServantObject.requestCount += delta;
        }
    }
}
