package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The client and server request info of a local call, run through the local interceptors.
 */
public class LocalRequest {
    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object self) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Run the client send_request interceptors. */
    public void runRequestInterceptors1() throws ForwardRequest {
    }

    /** Run the server receive_request interceptors. */
    public void runRequestInterceptors2() throws ForwardRequest {
    }

    /** Run the reply or exception interceptors; raises the forward of an interceptor that redirected the call. */
    public void runResponseInterceptors() throws ForwardRequest {
    }

    /** Record the exception the call ended with. */
    public void setException(Throwable exception) {
    }
}
