/*
 * Backs each Servant's ORB operations without a POA. this_object registers the servant with the
 * subcontract registry's server delegate and records a Reference for it in a table shared by all
 * instances, keyed first by ORB and then by servant. object_id and non_existent answer from that
 * table, and POAManagerImpl empties an ORB's entry at shutdown through removeAll.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ServerDelegate;

import java.util.Arrays;
import java.util.Hashtable;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The delegate given to every Servant of the ORB.  The first this_object connects the servant; no POA exists.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    /** ORB to a table of servant to Reference. */
    private static final Hashtable connected = new Hashtable();

    protected final com.ibm.rmi.corba.ORB orb;

    public DelegateImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** A servant's reference: the tie of its client delegate, so it gets the disconnected delegate. */
    public static class Reference extends org.omg.CORBA_2_3.portable.ObjectImpl {
        public final Servant servant;

        Reference(Servant servant) {
            this.servant = servant;
        }

        public String[] _ids() {
            // The ids come from the servant, asked with a null POA and a null object id.
            return servant._all_interfaces(null, null);
        }
    }

    /**
     * Removes the ORB's whole table, so a later this_object connects the servant anew; an ORB that
     * never connected a servant yields an empty array.
     */
    static Reference[] removeAll(com.ibm.rmi.corba.ORB orb) {
        Hashtable table = (Hashtable) connected.remove(orb);
        return table == null ? new Reference[0] : (Reference[]) table.values().toArray(new Reference[0]);
    }

    private Reference lookup(Servant self) {
        Hashtable table = (Hashtable) connected.get(orb);
        return table == null ? null : (Reference) table.get(self);
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    /** Connect the servant like ORB.connect does, once. */
    public org.omg.CORBA.Object this_object(Servant self) {
        orb.checkState();
        // The lock covers both the lookup and the insert, so two threads connecting the same
        // servant get one Reference.
        synchronized (connected) {
            Reference ref = lookup(self);
            if (ref != null)
                return ref;
            ServerDelegate serverDelegate = orb.getSubcontractRegistry().getServerDelegate();
            ref = new Reference(self);
            ClientDelegate delegate = new ClientDelegate();
            // The servant is registered, its IOR is located, and the client delegate is bound to
            // that IOR with the servant as its local target.
            delegate.setOrb(orb, (com.ibm.rmi.IOR) serverDelegate.locate(serverDelegate.register(self)), self,
                    serverDelegate);
            // The Reference becomes the tie of the delegate's servant before it takes the
            // delegate, so it is complete before it is stored or returned.
            delegate.getServant().tie = ref;
            ref._set_delegate(delegate);
            // The ORB's table is created on first use.
            Hashtable table = (Hashtable) connected.get(orb);
            if (table == null)
                connected.put(orb, table = new Hashtable());
            table.put(self, ref);
            return ref;
        }
    }

    public byte[] object_id(Servant self) {
        Reference ref = lookup(self);
        if (ref == null)
            throw new OBJ_ADAPTER("servant is not active");
        // The object id is read from the object key in the profile of the IOR that the ORB gives
        // for the reference.
        return orb.objectToIOR(ref).getProfile().getObjectKeyObject().getObjectId();
    }

    public boolean is_a(Servant self, String repId) {
        String[] ids = self._all_interfaces(null, null);
        // Every servant is an IDL:omg.org/CORBA/Object:1.0, in addition to the ids its
        // _all_interfaces lists.
        return repId.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(ids).contains(repId);
    }

    public boolean non_existent(Servant self) {
        // A servant counts as non-existent until this_object connects it, and again after
        // removeAll drops its ORB's table.
        return lookup(self) == null;
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        return null;
    }

    public POA poa(Servant self) {
        throw new NO_IMPLEMENT();
    }

    public POA default_POA(Servant self) {
        throw new NO_IMPLEMENT();
    }
}
