package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A GIOP Request received on a connection.
 */
public class ServerRequestImpl implements ServerRequest, ResponseHandler {
    public ObjectKey getObjectKeyObject() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String getOperationName() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public InputStream getInputStream() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public OutputStream createReply() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public OutputStream createExceptionReply() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ServerResponse createSystemExceptionResponse(SystemException ex) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ServerResponse createLocationForward(IOR ior) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
