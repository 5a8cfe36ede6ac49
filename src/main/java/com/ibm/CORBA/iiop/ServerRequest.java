package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A request received by a server ORB.
 */
public interface ServerRequest {
    /** @return the object key the request is for */
    ObjectKey getObjectKeyObject();

    /** @return the operation name */
    String getOperationName();

    /** @return the stream positioned at the request's arguments */
    InputStream getInputStream();

    /** @return a stream for a normal reply; what is written to it is the result */
    OutputStream createReply();

    /** @return a stream for a user exception reply; the exception is written to it */
    OutputStream createExceptionReply();

    /** @return a reply that carries the system exception */
    ServerResponse createSystemExceptionResponse(SystemException ex);

    /** @return a reply that forwards the client to the given IOR */
    ServerResponse createLocationForward(IOR ior);
}
