/*
 * Ends an ORB's servants at shutdown: optionally waits on the server delegate, then disconnects
 * the references that this_object made and every servant held by the server delegate that is an
 * ObjectImpl.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ServerDelegate;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Ends the servants of an ORB when it shuts down.
 */
public class POAManagerImpl {
    public static void shutdown(com.ibm.rmi.corba.ORB orb, boolean wait) {
        ServerDelegate serverDelegate = orb.getSubcontractRegistry().getServerDelegate();
        // With wait, waitForCompletion returns before anything is disconnected.
        if (wait)
            serverDelegate.waitForCompletion();
        DelegateImpl.Reference[] refs = DelegateImpl.removeAll(orb);
        for (int i = 0; i < refs.length; i++)
            orb.disconnect(refs[i]);
        Object[] servants = serverDelegate.getServants();
        for (int i = 0; i < servants.length; i++) {
            if (servants[i] instanceof ObjectImpl)
                orb.disconnect((ObjectImpl) servants[i]);
        }
    }
}
