/*
 * Serves javax.rmi.CORBA.Util calls: it maps CORBA system exceptions and server-side throwables to
 * RMI remote exceptions, writes remote objects as CORBA references, keeps the target-to-tie table
 * and loads classes. registerTarget fills the shared ties table, getTie reads it and
 * unexportObject empties it. Any, abstract-object and value-handler operations raise NO_IMPLEMENT,
 * and the copy operations return their argument unchanged.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.rmi.util.Utility;

import java.rmi.*;
import java.util.*;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.*;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;

/**
 * The javax.rmi.CORBA.Util delegate of this ORB (javax.rmi.CORBA.UtilClass).
 */
public class Util implements UtilDelegate {
    /**
     * Keyed by object identity, so two targets that are equal() still get separate ties; the
     * synchronized wrapper serializes each put, get and remove.
     */
    private static final Map ties = Collections.synchronizedMap(new IdentityHashMap());

    public RemoteException mapSystemException(SystemException ex) {
        // OBJECT_NOT_EXIST becomes NoSuchObjectException and any other system exception becomes a
        // plain RemoteException, both carrying the exception's toString as the message.
        RemoteException result = ex instanceof OBJECT_NOT_EXIST ? new NoSuchObjectException(ex.toString())
            : new RemoteException(ex.toString());
        // The CORBA exception is kept as the detail, so its minor code and completion status stay
        // reachable from the RemoteException.
        result.detail = ex;
        return result;
    }

    public void writeAny(OutputStream out, Object obj) {
        throw new NO_IMPLEMENT();
    }

    public Object readAny(InputStream in) {
        throw new NO_IMPLEMENT();
    }

    // a stub with no delegate joins out's ORB
    public void writeRemoteObject(OutputStream out, Object obj) {
        try {
            // A Remote implementation that is not yet a CORBA object is replaced by the stub
            // PortableRemoteObject gives for it.
            if (obj instanceof Remote && !(obj instanceof org.omg.CORBA.Object))
                obj = PortableRemoteObject.toStub((Remote) obj);
            // A DynamicStub proxy is unwrapped to the Stub it calls through, because only that
            // Stub is an org.omg.CORBA.Object.
            obj = Utility.corbaStub(obj);
            // A stub without a delegate cannot be written as a reference, so it is first connected
            // to the ORB of the output stream.
            if (obj instanceof Stub && Utility.delegateOf(obj) == null)
                ((Stub) obj).connect(out.orb());
        } catch (RemoteException e) {
            // A RemoteException from toStub, for example for an object that is not exported, is
            // reported as a CORBA MARSHAL.
            throw new MARSHAL(e.toString());
        }
        // An object that is still not a CORBA object after the steps above fails here with
        // ClassCastException.
        out.write_Object((org.omg.CORBA.Object) obj);
    }

    public void writeAbstractObject(OutputStream out, Object obj) {
        throw new NO_IMPLEMENT();
    }

    public void registerTarget(Tie tie, Remote target) {
        // The tie is pointed at the target before it is recorded, so getTie returns a tie that
        // already has its target; registering the same target again replaces its earlier tie.
        tie.setTarget(target);
        ties.put(target, tie);
    }

    public void unexportObject(Remote target) throws NoSuchObjectException {
        // The entry is removed first, so a second unexport of the same target raises
        // NoSuchObjectException.
        Tie tie = (Tie) ties.remove(target);
        if (tie == null)
            throw new NoSuchObjectException("object (" + target.getClass() + ") not exported");
        try {
            tie.deactivate();
        } catch (BAD_OPERATION e) {
            // a tie never connected has nothing to deactivate
        }
    }

    public Tie getTie(Remote target) {
        return (Tie) ties.get(target);
    }

    public ValueHandler createValueHandler() {
        throw new NO_IMPLEMENT();
    }

    public String getCodebase(Class clz) {
        return null;
    }

    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        try {
            // The thread's context loader is tried first and the given loader only when that
            // lookup fails; the remote codebase is not consulted, and neither lookup initializes
            // the class.
            return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(className, false, loader);
        }
    }

    public boolean isLocal(Stub stub) throws RemoteException {
        try {
            // A system exception from the locality check is mapped like any other, so an
            // OBJECT_NOT_EXIST reaches the caller as NoSuchObjectException.
            return stub._is_local();
        } catch (SystemException e) {
            throw mapSystemException(e);
        }
    }

    public RemoteException wrapException(Throwable obj) {
        // Order matters: SystemException is a RuntimeException, so it must be mapped here before
        // the RuntimeException case rethrows.
        if (obj instanceof SystemException)
            return mapSystemException((SystemException) obj);
        // Errors become ServerError and remote exceptions become ServerException, both marking
        // that the failure happened in the server thread.
        if (obj instanceof Error)
            return new ServerError("Error occurred in server thread", (Error) obj);
        if (obj instanceof RemoteException)
            return new ServerException("RemoteException occurred in server thread", (Exception) obj);
        // Other runtime exceptions are rethrown as they are rather than returned.
        if (obj instanceof RuntimeException)
            throw (RuntimeException) obj;
        // What remains is a checked exception, for example an IOException thrown by the servant,
        // which becomes an UnexpectedException carrying it as detail; a Throwable that is neither
        // an Exception nor an Error gets no detail.
        return new UnexpectedException(obj.toString(), obj instanceof Exception ? (Exception) obj : null);
    }

    // local calls pass objects by reference
    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        return obj;
    }

    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException {
        return obj;
    }
}
