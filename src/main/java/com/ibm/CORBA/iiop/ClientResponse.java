package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;

/**
 * A reply received by a client ORB.
 */
public interface ClientResponse {
    int NO_EXCEPTION = 0;
    int USER_EXCEPTION = 1;
    int SYSTEM_EXCEPTION = 2;
    int LOCATION_FORWARD = 3;

    /** The reply status, or the locate status of a LocateReply. */
    int getReplyStatus();

    /** A new stream at the start of the body. */
    InputStream getInputStream();
}
