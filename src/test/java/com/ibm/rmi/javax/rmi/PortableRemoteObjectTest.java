/*
 * Tests the PortableRemoteObject layer: export, toStub and unexport, connect, narrow, tie class
 * loading and remote calls. The static block routes the javax.rmi delegate lookups to this
 * package's classes before any test runs. Each test gets two ORBs, so calls can cross from one ORB
 * to the other, and both are destroyed afterwards. Objects with a tie are bound to an ORB in
 * export, while objects exported with a null ORB get a stub class with no tie binding.
 */
package com.ibm.rmi.javax.rmi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.rmi.util.*;

import java.rmi.*;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Util;

import org.junit.*;
import org.omg.CORBA.ORB;

public class PortableRemoteObjectTest {
    private static final Properties props = new Properties();

    static {
        String ours = "com.ibm.rmi.javax.rmi.";
        // javax.rmi picks its delegate classes from these properties when it first loads, so they
        // must be set before any use.
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", ours + "PortableRemoteObject");
        System.setProperty("javax.rmi.CORBA.UtilClass", ours + "CORBA.Util");
        System.setProperty("javax.rmi.CORBA.StubClass", ours + "CORBA.StubDelegateImpl");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
    }

    private ORB orb = ORB.init(new String[0], props), orb2 = ORB.init(new String[0], props);

    /**
     * Counts loadClass requests for names ending in _Tie across all counting loaders; it is static
     * and never reset.
     */
    private static int ties;

    private static ClassLoader counting() {
        return new ClassLoader(Hello.class.getClassLoader()) {
            public Class loadClass(String name) throws ClassNotFoundException {
                ties += name.endsWith("_Tie") ? 1 : 0;
                return super.loadClass(name);
            }
        };
    }

    @After
    public void destroy() {
        orb.destroy();
        orb2.destroy();
    }

    /**
     * Passing a null ORB skips binding a tie, for objects exported as Jrmp and Named are.
     */
    private static Remote export(Remote target, ORB orb) throws Exception {
        PortableRemoteObject.exportObject(target);
        if (orb != null)
            Util.getTie(target).orb(orb);
        return PortableRemoteObject.toStub(target);
    }

    private static void notExported(Remote target) {
        try {
            PortableRemoteObject.toStub(target);
            fail();
        } catch (NoSuchObjectException e) {
        }
    }

    private static void refused(Remote target, Remote source) {
        try {
            PortableRemoteObject.connect(target, source);
            fail();
        } catch (RemoteException e) {
        }
    }

    private static Hello hello(Object stub) {
        return (Hello) PortableRemoteObject.narrow(stub, Hello.class);
    }

    private Object reference(ORB client, Remote target) {
        // Stringifies the tie's object in orb and parses it in client, so the reference is a plain
        // object reference rather than the local stub.
        return client.string_to_object(orb.object_to_string(Util.getTie(target).thisObject()));
    }

    @Test
    public void exportToStubUnexport() throws Exception {
        HelloImpl h = new HelloImpl();
        notExported(h);
        Hello stub = (Hello) export(h, orb);
        try {
            // A second export of the same object is refused with ExportException.
            PortableRemoteObject.exportObject(h);
            fail();
        } catch (java.rmi.server.ExportException e) {
        }
        assertTrue(stub instanceof DynamicStub);
        assertSame(stub, PortableRemoteObject.toStub(h));
        assertEquals(5, stub.add(2, 3));
        // Afterwards the old stub's calls fail with NoSuchObjectException rather than reaching the
        // object.
        PortableRemoteObject.unexportObject(h);
        notExported(h);
        try {
            stub.add(1, 1);
            fail();
        } catch (NoSuchObjectException e) {
        }
        Jrmp j = new Jrmp();
        assertTrue(export(j, null) instanceof Jrmp_Stub);
        PortableRemoteObject.unexportObject(j);
        notExported(j);
    }

    @Test
    public void connect() throws Exception {
        Remote source = export(new HelloImpl(), orb);
        Named named = (Named) export(new NamedImpl(), null);
        assertTrue(named instanceof _Named_Stub);
        PortableRemoteObject.connect(named, source);
        // A serialization round trip gives a copy that can also be connected and equals the
        // original stub.
        Named copy = (Named) new MarshalledObject(named).get();
        PortableRemoteObject.connect(copy, source);
        assertEquals(named, copy);
        // connect is refused when the target is already tied to another ORB's object, or when the
        // target is an unexported Jrmp.
        refused(named, export(new HelloImpl(), orb2));
        refused(new Jrmp(), source);
    }

    @Test
    public void narrow() throws Exception {
        HelloImpl h = new HelloImpl();
        Remote stub = export(h, orb);
        assertEquals(3, hello(reference(orb, h)).add(1, 2));
        // NamedImpl inherits HelloImpl, so its stub narrows to Hello.
        assertEquals(4, hello(export(new NamedImpl(), orb)).add(2, 2));
        try {
            PortableRemoteObject.narrow(stub, Runnable.class);
            fail();
        } catch (ClassCastException e) {
        }
    }

    @Test
    public void classRecords() throws Exception {
        ClassLoader app = Hello.class.getClassLoader();
        assertSame(app, JDKClassLoader.getMethodLatestUserDefinedLoader().invoke(null));
        // Trace: the first loadTie asks the counting loader for a _Tie class once, and the second
        // returns null without asking again, leaving the count at 1; a new loader is asked once
        // more, giving 2.
        Thread.currentThread().setContextClassLoader(counting());
        Utility.loadTie(new Jrmp());
        assertNull(Utility.loadTie(new Jrmp()));
        assertEquals(1, ties);
        Thread.currentThread().setContextClassLoader(counting());
        assertNull(Utility.loadTie(new Jrmp()));
        assertEquals(2, ties);
        // Restores the application loader so later tests do not run under a counting loader.
        Thread.currentThread().setContextClassLoader(app);
    }

    @Test
    public void remoteCalls() throws Exception {
        HelloImpl h = new HelloImpl();
        export(h, orb);
        Hello remote = hello(reference(orb2, h));
        assertEquals(5, remote.add(2, 3));
        assertEquals("hi y", remote.greet("y"));
        // A remote reference passed as an argument comes back usable.
        assertEquals(7, remote.self(remote).add(3, 4));
    }
}

interface Hello extends Remote {
    int add(int a, int b) throws RemoteException;

    String greet(String name) throws RemoteException;

    Hello self(Hello other) throws RemoteException;
}

/**
 * Remote type with no methods, which export turns into Jrmp_Stub.
 */
class Jrmp implements Remote {
}

class HelloImpl implements Hello {
    public int add(int a, int b) {
        return a + b;
    }

    public String greet(String name) {
        return "hi " + name;
    }

    public Hello self(Hello other) {
        return other;
    }
}

interface Named extends Remote {
}

/**
 * Inherits every Hello method, so its stub can be narrowed to Hello.
 */
class NamedImpl extends HelloImpl implements Named {
}
