package com.ibm.rmi.poa;

/**
 * Ends the servants of an ORB when it shuts down.
 */
public class POAManagerImpl {
    /**
     * Disconnect every servant connected to the ORB.
     *
     * @param wait wait for the calls in progress to finish first
     */
    public static void shutdown(com.ibm.rmi.corba.ORB orb, boolean wait) {
    }
}
