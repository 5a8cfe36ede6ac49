package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A request received by a server ORB.
 */
public interface ServerRequest {
    ObjectKey getObjectKeyObject();

    String getOperationName();

    /** @return the stream positioned at the request's arguments */
    InputStream getInputStream();

    OutputStream createReply();

    OutputStream createExceptionReply();

    ServerResponse createSystemExceptionResponse(SystemException ex);

    ServerResponse createLocationForward(IOR ior);
}
