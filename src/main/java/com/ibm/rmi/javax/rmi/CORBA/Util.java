package com.ibm.rmi.javax.rmi.CORBA;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The javax.rmi.CORBA.Util delegate of this ORB (javax.rmi.CORBA.UtilClass).
 */
public class Util implements UtilDelegate {
    public RemoteException mapSystemException(SystemException ex) {
        throw new NO_IMPLEMENT();
    }

    public void writeAny(OutputStream out, Object obj) {
        throw new NO_IMPLEMENT();
    }

    public Object readAny(InputStream in) {
        throw new NO_IMPLEMENT();
    }

    public void writeRemoteObject(OutputStream out, Object obj) {
        throw new NO_IMPLEMENT();
    }

    public void writeAbstractObject(OutputStream out, Object obj) {
        throw new NO_IMPLEMENT();
    }

    public void registerTarget(Tie tie, Remote target) {
        throw new NO_IMPLEMENT();
    }

    public void unexportObject(Remote target) throws NoSuchObjectException {
        throw new NO_IMPLEMENT();
    }

    public Tie getTie(Remote target) {
        throw new NO_IMPLEMENT();
    }

    public ValueHandler createValueHandler() {
        throw new NO_IMPLEMENT();
    }

    public String getCodebase(Class clz) {
        throw new NO_IMPLEMENT();
    }

    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT();
    }

    public boolean isLocal(Stub stub) throws RemoteException {
        throw new NO_IMPLEMENT();
    }

    public RemoteException wrapException(Throwable obj) {
        throw new NO_IMPLEMENT();
    }

    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        throw new NO_IMPLEMENT();
    }

    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException {
        throw new NO_IMPLEMENT();
    }
}
