package com.ibm.rmi.javax.rmi.CORBA;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The javax.rmi.CORBA.Stub delegate of this ORB (javax.rmi.CORBA.StubClass).
 */
public class StubDelegateImpl implements StubDelegate {
    public int hashCode(Stub self) {
        throw new NO_IMPLEMENT();
    }

    public boolean equals(Stub self, Object obj) {
        throw new NO_IMPLEMENT();
    }

    public String toString(Stub self) {
        throw new NO_IMPLEMENT();
    }

    public void connect(Stub self, org.omg.CORBA.ORB orb) throws RemoteException {
        throw new NO_IMPLEMENT();
    }

    public void readObject(Stub self, ObjectInputStream in) throws IOException, ClassNotFoundException {
        throw new NO_IMPLEMENT();
    }

    public void writeObject(Stub self, ObjectOutputStream out) throws IOException {
        throw new NO_IMPLEMENT();
    }
}
