/*
 * Gives a stub its identity from its stringified IOR. hashCode, equals, toString and serialization
 * all use the IOR of the stub's current ClientDelegate when there is one, and otherwise the string
 * kept from readObject. connect later turns that kept string, or the stub's tie, into a delegate
 * on the given ORB.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.util.Utility;

import java.io.*;
import java.rmi.RemoteException;

import javax.rmi.CORBA.*;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;

/**
 * The javax.rmi.CORBA.Stub delegate of this ORB (javax.rmi.CORBA.StubClass), one per stub.
 */
public class StubDelegateImpl implements StubDelegate {
    private String ior;

    public int hashCode(Stub self) {
        String s = iorOf(self, ior);
        // A stub with no IOR hashes by identity, which matches equals, where such a stub equals
        // only itself.
        return s == null ? System.identityHashCode(self) : s.hashCode();
    }

    public boolean equals(Stub self, Object obj) {
        // The other side's IOR comes only from its delegate, never from a string it kept from
        // deserialization, so an unconnected deserialized stub equals only itself.
        obj = Utility.corbaStub(obj);
        String s = iorOf(self, ior);
        return self == obj || s != null && obj instanceof Stub && s.equals(iorOf((Stub) obj, null));
    }

    public String toString(Stub self) {
        return self.getClass().getName() + "[" + iorOf(self, ior) + "]";
    }

    // a stub read back takes its IOR's delegate; a stub of an unconnected tie connects the tie
    public void connect(Stub self, org.omg.CORBA.ORB orb) throws RemoteException {
        try {
            // An already connected stub is accepted only on the same ORB; connecting it to another
            // ORB fails.
            Delegate delegate = Utility.delegateOf(self);
            if (delegate != null) {
                if (delegate.orb(self) != orb)
                    throw new RemoteException("stub is connected to another ORB");
                return;
            }
            if (ior != null) {
                self._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
                return;
            }
            Tie tie = Utility.getTieOfStub(self);
            if (tie == null)
                throw new RemoteException("stub has no object reference");
            tie.orb(orb);
            self._set_delegate(((ObjectImpl) tie.thisObject())._get_delegate());
        } catch (SystemException e) {
            // CORBA system exceptions from string_to_object or the tie are mapped to
            // RemoteException.
            throw javax.rmi.CORBA.Util.mapSystemException(e);
        }
    }

    public void readObject(Stub self, ObjectInputStream in) throws IOException, ClassNotFoundException {
        ior = (String) in.readObject();
    }

    public void writeObject(Stub self, ObjectOutputStream out) throws IOException {
        out.writeObject(iorOf(self, ior));
    }

    private static String iorOf(Stub stub, String kept) {
        Delegate delegate = Utility.delegateOf(stub);
        if (delegate instanceof ClientDelegate && ((ClientDelegate) delegate).marshal() != null)
            return ((ClientDelegate) delegate).marshal().stringify();
        return kept;
    }
}
