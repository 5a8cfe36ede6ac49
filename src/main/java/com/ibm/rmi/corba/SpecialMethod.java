package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.poa.DelegateImpl;

import java.util.Arrays;

import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The operations every object has: _is_a, _interface and _non_existent.
 */
public abstract class SpecialMethod {
    private static final SpecialMethod[] methods = { new IsA(), new GetInterface(), new NonExistent() };
    private static final String[] names = { "_is_a", "_interface", "_non_existent" };

    public static SpecialMethod getSpecialMethod(int index) {
        return methods[index];
    }

    public static SpecialMethod getSpecialMethod(String operation) {
        int index = Arrays.asList(names).indexOf(operation);
        return index < 0 ? null : methods[index];
    }

    /** Answer a remote request for this operation on the servant. */
    public ServerResponse invoke(Object servant, ServerRequest request) {
        OutputStream out = request.createReply();
        writeResult(servant, request, out);
        return (ServerResponse) out;
    }

    abstract void writeResult(Object servant, ServerRequest request, OutputStream out);

    /** The POA servant that a tie or a DelegateImpl reference stands for, or null. */
    static Servant servant(Object tie) {
        if (tie instanceof DelegateImpl.Reference)
            return ((DelegateImpl.Reference) tie).servant;
        return tie instanceof Servant ? (Servant) tie : null;
    }
}
