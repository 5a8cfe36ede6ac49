package com.ibm.CORBA.iiop;

/**
 * The servant object of a local call, with what the client delegate needs to undo the call.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
    /** The object whose delegate is swapped when the servant is disconnected: the tie, or the servant itself. */
    public Object tie;
    /** The proxy servant context of the thread before this call, restored after it. */
    public ServantObject previousProxy;
    /** The local interceptor request of the call (a com.ibm.rmi.pi.LocalRequest), or null. */
    public Object localRequest;
    /** True when servant is a dynamic proxy. */
    public boolean byProxy;
    /** True when the servant is not of the type the stub expects. */
    public boolean typeMismatch;
}
