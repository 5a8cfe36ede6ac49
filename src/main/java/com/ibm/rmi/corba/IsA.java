/*
 * Answers _is_a by reading the repository id argument from the request and writing a boolean. A
 * Servant answers through its own _is_a, any other ObjectImpl through its _ids list, and anything
 * else answers false.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;

import java.util.Arrays;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The _is_a operation.
 */
public class IsA extends SpecialMethod {
    void writeResult(Object servant, ServerRequest request, OutputStream out) {
        out.write_boolean(execute(servant, request.getInputStream().read_string()));
    }

    public boolean execute(Object servant, String repId) {
        Servant target = servant(servant);
        if (target != null)
            return target._is_a(repId);
        return servant instanceof ObjectImpl && Arrays.asList(((ObjectImpl) servant)._ids()).contains(repId);
    }
}
