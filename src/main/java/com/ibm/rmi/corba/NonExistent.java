/*
 * Writes true to the reply only when servant() yields a Servant that reports itself non-existent;
 * with no Servant the answer is false.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;

import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The _non_existent operation.
 */
public class NonExistent extends SpecialMethod {
    void writeResult(Object servant, ServerRequest request, OutputStream out) {
        out.write_boolean(execute(servant));
    }

    public boolean execute(Object servant) {
        Servant target = servant(servant);
        return target != null && target._non_existent();
    }
}
