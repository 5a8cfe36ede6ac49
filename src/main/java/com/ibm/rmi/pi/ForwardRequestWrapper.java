package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Unchecked carrier of a ForwardRequest, thrown by a server subcontract to redirect the client.
 */
public class ForwardRequestWrapper extends RuntimeException {
    public ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        this.forward = forward;
    }
}
