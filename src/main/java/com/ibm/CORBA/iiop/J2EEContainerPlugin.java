package com.ibm.CORBA.iiop;

/**
 * Hooks of the container that hosts the ORB.  The container hands its plugin to the ORB under the property
 * com.ibm.CORBA.J2EEContainerPlugin; the ORB asks it before shutting down or destroying itself.
 */
public interface J2EEContainerPlugin {
    /** @throws org.omg.CORBA.NO_PERMISSION when the ORB may not be shut down */
    void checkShutdown();

    /** @throws org.omg.CORBA.NO_PERMISSION when the ORB may not be destroyed */
    void checkDestroy();
}
