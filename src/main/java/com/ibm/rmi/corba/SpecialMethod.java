package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * The operations every object has: _is_a, _interface and _non_existent.
 */
public abstract class SpecialMethod {
    /** @return 0 IsA, 1 GetInterface, 2 NonExistent */
    public static SpecialMethod getSpecialMethod(int index) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** @return the special method with the operation name, or null */
    public static SpecialMethod getSpecialMethod(String operation) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Answer a remote request for this operation on the servant. */
    public abstract ServerResponse invoke(Object servant, ServerRequest request);
}
