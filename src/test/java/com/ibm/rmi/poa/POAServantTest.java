/*
 * Checks a POA servant's reference and how ORB shutdown treats a call in progress. The reference
 * from _this_object is reused, carries the servant's object ID in its IOR key, and answers both
 * locally and through a stringified reference from a second ORB. shutdown(true) then runs on
 * another thread while LOCK is held around callInProgress. Afterwards the servant reports
 * non-existent, and both references use the ORB's disconnected delegate.
 */
package com.ibm.rmi.poa;

import static com.ibm.rmi.iiop.LocalCallTest.*;
import static org.junit.Assert.*;

import com.ibm.rmi.iiop.ORB;
import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class POAServantTest {
    static class HelloServant extends Servant implements Hello {
        public String[] _all_interfaces(POA poa, byte[] id) { return new String[] { "IDL:Hello:1.0" }; }
        public String hello() { return hi(); }
    }

    @Test
    public void servantReferenceWorksUntilShutdown() throws Exception {
        final ORB orb = init(""), other = init("");
        HelloServant s = new HelloServant();
        ObjectImpl ref = (ObjectImpl) s._this_object(orb);
        assertSame(ref, s._this_object(orb));
        assertSame(orb, s._orb());
        assertArrayEquals(orb.objectToIOR(ref).getProfile().getObjectKeyObject().getObjectId(), s._object_id());
        Stub stub = new Stub(ref);
        assertEquals("hi", stub.hello());
        assertFalse(ref._is_a("IDL:X:1.0") || ref._non_existent());
        assertFalse(other.string_to_object(orb.object_to_string(ref))._non_existent());
        other.destroy();
        Impl impl = new Impl();
        orb.connect(impl);
        Thread down = new Thread() { public void run() { orb.shutdown(true); } };
        synchronized (LOCK) {
            callInProgress(stub);
            down.start();
            // After 300 ms shutdown must still be alive, waiting on the call that LOCK holds up.
            down.join(300);
            assertTrue(down.isAlive());
        }
        // Leaving the synchronized block lets the call finish, so shutdown can complete.
        down.join();
        assertTrue(s._non_existent());
        assertSame(orb.getDisconnectedDelegate(), ref._get_delegate());
        assertSame(orb.getDisconnectedDelegate(), impl._get_delegate());
        orb.destroy();
    }
}
