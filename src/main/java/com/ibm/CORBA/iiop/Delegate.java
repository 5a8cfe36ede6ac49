package com.ibm.CORBA.iiop;

/**
 * The ORB's object delegate.
 */
public abstract class Delegate extends org.omg.CORBA_2_3.portable.Delegate {
    /** @return the local servant (the tie of an RMI-IIOP object), or null when there is none */
    public abstract Object getCorbaServant();
}
