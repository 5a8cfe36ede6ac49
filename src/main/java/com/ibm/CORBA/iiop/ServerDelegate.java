/*
 * Serves servants connected to the ORB. register stores each servant under a new key built from
 * SCID, the ORB's transient server id and a counter. dispatch looks the servant up by key, runs a
 * special method if the operation names one, and otherwise calls the servant's _invoke. locate
 * builds an IOR from the servant's first type id and the ORB's host and port. doPreinvoke and
 * doPostinvoke count calls in total and per thread. waitForCompletion can then block until calls
 * drain, and refuses if it is called from inside a call.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.SpecialMethod;

import java.util.Hashtable;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.Servant;

/**
 * The ORB's own server subcontract, serving the servants connected to the ORB.
 */
public class ServerDelegate implements ServerSubcontract {
    /**
     * Keys from register carry this id; SubcontractRegistry maps it back to this delegate.
     */
    public static final int SCID = 32;

    protected final com.ibm.rmi.corba.ORB orb;

    /** ObjectKey to servant (an ObjectImpl or a Servant). */
    private final Hashtable servants = new Hashtable();
    /**
     * Object ids are decimal text: the first key gets "1", the third "3".
     */
    private int lastObjectId = 0;
    /** Calls in progress, remote and local, in all and on each thread. */
    private int active = 0;
    /**
     * The calling thread's count of calls in progress, or null when it is zero.
     */
    private final ThreadLocal serving = new ThreadLocal();

    public ServerDelegate(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public synchronized ObjectKey register(Object servant) {
        ObjectKey key = new ObjectKey(SCID, orb.getTransientServerId(), Integer.toString(++lastObjectId).getBytes());
        servants.put(key, servant);
        return key;
    }

    public Object unregister(ObjectKey key) {
        return servants.remove(key);
    }

    public Object[] getServants() {
        return servants.values().toArray();
    }

    /** @throws BAD_INV_ORDER when the calling thread is itself serving a call, which would wait for itself */
    public synchronized void waitForCompletion() {
        // A thread inside a call is counted in active, so waiting here would never end.
        if (serving.get() != null)
            throw new BAD_INV_ORDER("shutdown would wait for its own call", 1330446342, CompletionStatus.COMPLETED_NO);
        while (active > 0) {
            try {
                // wait releases the lock so count can run and call notifyAll.
                wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns, even if calls are
                // still running.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The transport counts the call until its reply is sent, and answers an exception with a system exception reply. */
    public ServerResponse dispatch(ServerRequest request) {
        String op = request.getOperationName();
        Object servant = getServant(request.getObjectKeyObject());
        if (servant == null)
            throw new OBJECT_NOT_EXIST();
        // Special operations run on the servant directly instead of through _invoke.
        SpecialMethod special = SpecialMethod.getSpecialMethod(op);
        if (special != null)
            return special.invoke(servant, request);
        // The request is also the response handler; the cast holds when the reply stream is an
        // IIOPOutputStream, which implements ServerResponse.
        return (ServerResponse) ((InvokeHandler) servant)._invoke(op, request.getInputStream(),
                (ResponseHandler) request);
    }

    public IOR locate(ObjectKey key) {
        Object servant = getServant(key);
        if (servant == null)
            throw new OBJECT_NOT_EXIST();
        // A Servant reports its type ids through _all_interfaces with a null POA and the key's
        // object id, and an ObjectImpl such as a tie reports them through _ids; the first id is
        // used.
        String typeId = servant instanceof Servant ? ((Servant) servant)._all_interfaces(null, key.getObjectId())[0]
                : ((ObjectImpl) servant)._ids()[0];
        return new com.ibm.rmi.IOR(orb, typeId, orb.getORBServerHost(), orb.getServerPort(), key);
    }

    public boolean isServantSupported() {
        return true;
    }

    public Object getServant(ObjectKey key) {
        return servants.get(key);
    }

    public Object doPreinvoke(Object servant, String method) {
        count(1);
        return null;
    }

    public void doPostinvoke(Object servant, String method, ServerRequest request, Object cookie, Throwable exception) {
        count(-1);
    }

    private synchronized void count(int calls) {
        // A call on an idle thread raises active from 0 to 1 and the thread's count from null to
        // 1. Its end restores both and wakes waiters; a nested local call on the same thread
        // raises the thread's count to 2.
        active += calls;
        Integer mine = (Integer) serving.get();
        int n = (mine == null ? 0 : mine.intValue()) + calls;
        serving.set(n == 0 ? null : new Integer(n));
        if (active == 0)
            notifyAll();
    }
}
