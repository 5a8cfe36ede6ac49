package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

public class IsA extends SpecialMethod {
    public ServerResponse invoke(Object servant, ServerRequest request) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean execute(Object servant, String repId) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
