package com.ibm.rmi.iiop;

import java.util.Properties;

/**
 * Serves an ORB's initial references on org.omg.CORBA.ORBInitialPort under the object key "INIT".
 */
public class BootstrapServer {
    public BootstrapServer(ORB orb, Properties props) {
        this(orb, 0, props);
    }

    /**
     * @param serveNonExistant non-zero: an unknown name is answered with a nil reference rather than
     *                         OBJECT_NOT_EXIST
     */
    public BootstrapServer(ORB orb, int serveNonExistant, Properties props) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
