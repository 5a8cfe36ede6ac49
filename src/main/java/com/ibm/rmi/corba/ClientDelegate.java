package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The client delegate of a remote object: marshals requests through the ORB's client GIOP.
 */
public class ClientDelegate extends com.ibm.CORBA.iiop.Delegate {
    protected ORB orb;
    /** The IOR the object was made from. */
    protected IOR ior;
    /** Where requests go: the IOR, or the target of the last location forward. */
    protected IOR locatedIOR;

    public void setOrb(ORB orb) {
        this.orb = orb;
    }

    /** @return the IOR of the object */
    public IOR marshal() {
        return ior;
    }

    /** Set the IOR of the object (null clears it). */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
    }

    public Object getCorbaServant() {
        return null;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        throw new NO_IMPLEMENT();
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
            throws ApplicationException, RemarshalException {
        throw new NO_IMPLEMENT();
    }

    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        throw new NO_IMPLEMENT();
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        throw new NO_IMPLEMENT();
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected,
                                       Request request) {
        throw new NO_IMPLEMENT();
    }

    /** DII is not supported. */
    public Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT();
    }

    /** DII is not supported. */
    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                  NamedValue result) {
        throw new NO_IMPLEMENT();
    }

    /** DII is not supported. */
    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                  NamedValue result, ExceptionList exceptions, ContextList contexts) {
        throw new NO_IMPLEMENT();
    }

    public boolean is_a(org.omg.CORBA.Object self, String repId) {
        return is_a_byRepid(self, repId) || is_a_byServer(self, repId);
    }

    /** @return true if the repository id is the IOR's type id or one of the stub's ids */
    public boolean is_a_byRepid(org.omg.CORBA.Object self, String repId) {
        throw new NO_IMPLEMENT();
    }

    /** @return the remote object's answer to _is_a */
    public boolean is_a_byServer(org.omg.CORBA.Object self, String repId) {
        throw new NO_IMPLEMENT();
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        throw new NO_IMPLEMENT();
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        throw new NO_IMPLEMENT();
    }
}
