/*
 * Writes the Servant's interface definition to the reply, or a nil reference when servant() yields
 * no Servant for the target.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;

import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The _interface operation.  No interface repository exists.
 */
public class GetInterface extends SpecialMethod {
    void writeResult(Object servant, ServerRequest request, OutputStream out) {
        out.write_Object(execute(servant));
    }

    public org.omg.CORBA.Object execute(Object servant) {
        Servant target = servant(servant);
        return target == null ? null : target._get_interface_def();
    }
}
