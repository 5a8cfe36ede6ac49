package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/**
 * Creates the Current object that an ORB hands out for an initial reference id.
 */
public interface CurrentCreator {
    /** @return a Current for the calling thread */
    Current create_current();
}
