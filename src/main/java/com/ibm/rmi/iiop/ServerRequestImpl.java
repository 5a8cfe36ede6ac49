/*
 * Holds what Connection.serve parsed from a Request (id, key, operation and argument stream) and
 * builds reply messages for it on the same connection, so each reply carries the request's id.
 * Handlers write results into the stream from createReply or createExceptionReply and return that
 * stream as the response.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IIOPOutputStream;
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
    private final Connection connection;
    private final int requestId;
    private final ObjectKey key;
    private final String operation;
    private final InputStream in;

    ServerRequestImpl(Connection connection, int requestId, ObjectKey key, String operation, InputStream in) {
        this.connection = connection;
        this.requestId = requestId;
        this.key = key;
        this.operation = operation;
        this.in = in;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public String getOperationName() {
        return operation;
    }

    public InputStream getInputStream() {
        return in;
    }

    /**
     * Writes the GIOP 1.2 reply header in order: the request id (through message), the reply
     * status and an empty service context list (the 0 count), then aligns to the body.
     */
    private IIOPOutputStream reply(int status) {
        IIOPOutputStream out = connection.message(Connection.REPLY, requestId);
        out.write_ulong(status);
        out.write_ulong(0);
        out.alignBody();
        return out;
    }

    public OutputStream createReply() {
        return reply(ClientResponse.NO_EXCEPTION);
    }

    public OutputStream createExceptionReply() {
        return reply(ClientResponse.USER_EXCEPTION);
    }

    public ServerResponse createSystemExceptionResponse(SystemException ex) {
        IIOPOutputStream out = reply(ClientResponse.SYSTEM_EXCEPTION);
        // The repository id is built from the exception's simple class name; for example,
        // OBJECT_NOT_EXIST gives IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0.
        out.write_string("IDL:omg.org/CORBA/" + ex.getClass().getSimpleName() + ":1.0");
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
        return out;
    }

    public ServerResponse createLocationForward(IOR ior) {
        IIOPOutputStream out = reply(ClientResponse.LOCATION_FORWARD);
        ((com.ibm.rmi.IOR) ior).write(out);
        return out;
    }
}
