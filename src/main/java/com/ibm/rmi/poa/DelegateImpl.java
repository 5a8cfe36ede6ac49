package com.ibm.rmi.poa;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The delegate given to every Servant of the ORB.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    protected final com.ibm.rmi.corba.ORB orb;

    public DelegateImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    public org.omg.CORBA.Object this_object(Servant self) {
        throw new NO_IMPLEMENT();
    }

    /** No POA exists here. */
    public POA poa(Servant self) {
        throw new NO_IMPLEMENT();
    }

    public byte[] object_id(Servant self) {
        throw new NO_IMPLEMENT();
    }

    /** No POA exists here. */
    public POA default_POA(Servant self) {
        throw new NO_IMPLEMENT();
    }

    public boolean is_a(Servant self, String repId) {
        throw new NO_IMPLEMENT();
    }

    public boolean non_existent(Servant self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT();
    }
}
