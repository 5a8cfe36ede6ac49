package com.ibm.CORBA.iiop;

import java.util.Hashtable;

/**
 * Maps object keys to the server subcontracts that serve them, the ORB's own ServerDelegate among them.
 */
public class SubcontractRegistry {
    private final ServerDelegate serverDelegate;
    /** Subcontract id to { ServerSubcontract, Integer object id length or -1 for any }. */
    private final Hashtable subcontracts = new Hashtable();

    public SubcontractRegistry(com.ibm.rmi.corba.ORB orb) {
        serverDelegate = new ServerDelegate(orb);
        subcontracts.put(new Integer(ServerDelegate.SCID), new Object[] { serverDelegate, new Integer(-1) });
    }

    /** A new scid serves the keys with the subcontract id template_start and object ids object_id_len long. */
    public synchronized boolean registerServerSubcontract(String scid, int template_start, int object_id_len) {
        Integer id = new Integer(template_start);
        if (subcontracts.containsKey(id))
            return false;
        try {
            Class cl = Class.forName(scid, true, Thread.currentThread().getContextClassLoader());
            subcontracts.put(id, new Object[] { (ServerSubcontract) cl.newInstance(), new Integer(object_id_len) });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        Object[] entry = (Object[]) subcontracts.get(new Integer(key.getSubcontractId()));
        if (entry == null)
            return null;
        int len = ((Integer) entry[1]).intValue();
        return len < 0 || key.getObjectId().length == len ? (ServerSubcontract) entry[0] : null;
    }

    public ServerDelegate getServerDelegate() {
        return serverDelegate;
    }
}
