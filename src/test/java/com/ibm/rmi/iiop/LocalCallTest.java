/*
 * Tests in-process calls on servants connected to the same ORB, made through the portable servant
 * preinvoke and postinvoke path, and checks that disconnecting a servant lets a call already in
 * progress finish. The static LOCK lets a test stop a call inside hi(). callInProgress starts the
 * call on another thread and returns only once that thread is blocked on the lock.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.corba.ServantObjectImpl;
import java.util.Properties;
import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

public class LocalCallTest {
    public interface Hello { String hello(); }
    public static final Object LOCK = new Object();

    public static ORB init(String prop) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put(prop, "");
        // The cast selects the String[] overload of ORB.init.
        return (ORB) ORB.init((String[]) null, p);
    }

    public static String hi() {
        synchronized (LOCK) {
            return "hi";
        }
    }

    /**
     * The caller must already hold LOCK; otherwise the thread can finish without ever blocking,
     * and the loop spins forever.
     */
    public static Thread callInProgress(final Hello h) {
        Thread t = new Thread() { public void run() { h.hello(); } };
        t.start();
        while (t.getState() != Thread.State.BLOCKED)
            Thread.yield();
        return t;
    }

    /**
     * The servant lists two repository ids, so _is_a also succeeds for the base id.
     */
    public static class Impl extends ObjectImpl implements Hello {
        public String[] ids = { "IDL:Hello:1.0", "IDL:Base:1.0" };
        public int calls;
        public String[] _ids() { return ids; }
        public String hello() { calls++; return hi(); }
    }

    /**
     * Keeps the last servant object and the request count seen during the call, so the tests can
     * inspect them after hello returns.
     */
    public static class Stub extends ObjectImpl implements Hello {
        Class type = Hello.class;
        ServantObjectImpl so;
        int count;
        public Stub(org.omg.CORBA.Object ref) { _set_delegate(((ObjectImpl) ref)._get_delegate()); }
        public String[] _ids() { return new String[] { "IDL:Hello:1.0" }; }
        public String hello() {
            // type is the class the servant is expected to implement; localCall changes it to test
            // the mismatch path.
            so = (ServantObjectImpl) _servant_preinvoke("hello", type);
            try {
                count = so.requestCount();
                return ((Hello) so.servant).hello();
            } finally {
                // Runs in finally so the request count goes back down even if the servant throws.
                _servant_postinvoke(so);
            }
        }
    }

    @Test
    public void localCall() {
        ORB orb = init("");
        Impl impl = new Impl();
        orb.connect(impl);
        Stub stub = new Stub(orb.string_to_object(orb.object_to_string(impl)));
        assertTrue(stub._is_local());
        assertEquals("hi", stub.hello());
        // The count was 1 inside the call and is 0 after postinvoke.
        assertTrue(stub.so.servant == impl && stub.so.preinvoked && stub.count == 1 && stub.so.requestCount() == 0);
        assertTrue(stub._is_a("IDL:Base:1.0"));
        assertFalse(stub._is_a("IDL:X:1.0") || stub._non_existent() || stub._get_interface_def() != null);
        // Impl does not implement Runnable, so preinvoke flags typeMismatch and hands back a
        // different object that still answers hello; the next call gets that same object.
        stub.type = Runnable.class;
        stub.hello();
        Object proxy = stub.so.servant;
        assertEquals("hi", stub.hello());
        assertTrue(stub.so.typeMismatch && stub.so.servant == proxy);
        orb.destroy();
    }

    @Test(timeout = 20000)
    public void disconnectLetsCallsFinish() throws Exception {
        ORB orb = init("");
        Impl impl = new Impl();
        orb.connect(impl);
        IOR ior = orb.objectToIOR(impl);
        ObjectKey key = ior.getProfile().getObjectKeyObject();
        // While connected, a lookup by IOR and key finds the servant itself.
        assertSame(impl, orb.lookupLocalObject(null, null, ior, key));
        Stub stub = new Stub(orb.string_to_object(orb.object_to_string(impl)));
        Thread call;
        // Holding LOCK keeps the call blocked inside hi() while the servant is disconnected.
        synchronized (LOCK) {
            call = callInProgress(stub);
            orb.disconnect(impl);
            assertNull(orb.lookupLocalObject(null, null, ior, key));
            // Disconnecting swaps the servant's delegate for a client delegate at once, so the
            // stub no longer counts as local.
            assertTrue(impl._get_delegate() instanceof ClientDelegate);
            assertFalse(stub._is_local());
        }
        // Only completes because the blocked call was allowed to finish after disconnect; the
        // timeout turns a hang into a failure.
        call.join();
        assertSame(orb.getDisconnectedDelegate(), impl._get_delegate());
        try { impl._non_existent(); fail(); } catch (OBJECT_NOT_EXIST e) { }
        orb.destroy();
    }
}
