/*
 * Tests the IIOP transport with real sockets on the loopback address, mostly between two ORBs in
 * one JVM. Echo is a servant whose operation name chooses what it does, and Forwarder is a server
 * subcontract that answers every request with a forward to Echo. call() drives the portable
 * request path and returns either the reply string or the exception, so tests can assert on
 * either. Static fields carry the forward target and the hold handshake between the test thread
 * and the servant.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.pi.ForwardRequestWrapper;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableInterceptor.ForwardRequest;

public class TransportTest {
    /**
     * Exactly two extra properties can be set; orb() fills them with unused keys.
     */
    static ORB orb(String k1, String v1, String k2, String v2, String[] args) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put(k1, v1);
        p.put(k2, v2);
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    static ORB orb() {
        return orb("a", "", "b", "", null);
    }

    static class Echo extends ObjectImpl implements InvokeHandler {
        static Connection held;
        /**
         * entered tells the test a hold request has reached its reply; go keeps the servant
         * waiting until the test lets it continue.
         */
        static Semaphore entered = new Semaphore(0), go = new Semaphore(0);

        public String[] _ids() { return new String[] { "IDL:Echo:1.0", "IDL:Base:1.0" }; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (op.equals("boom"))
                throw new NO_PERMISSION(7, CompletionStatus.COMPLETED_YES);
            if (op.equals("quit"))
                ((ORB) _orb()).getORBForTransports().shutdown();
            if (op.equals("down"))
                _orb().shutdown(true);
            if (!op.matches("echo|fail|hold"))
                throw new RuntimeException(op);
            // fail builds a user-exception reply whose body is a repository id, which the client
            // sees as an ApplicationException.
            OutputStream out = op.equals("fail") ? rh.createExceptionReply() : rh.createReply();
            out.write_string(op.equals("fail") ? "IDL:Oops:1.0" : in.read_string());
            if (op.equals("hold")) {
                // The test synchronizes on this connection to keep the reply from being sent.
                held = ((IIOPOutputStream) out).getConnection();
                entered.release();
                go.acquireUninterruptibly();
            }
            return out;
        }
    }

    public static class Forwarder implements ServerSubcontract {
        static Echo target;
        static IOR ior;

        /**
         * Every request sent to this subcontract gets a forward to target, so the client reaches
         * echo in the end.
         */
        public ServerResponse dispatch(com.ibm.CORBA.iiop.ServerRequest r) {
            throw new ForwardRequestWrapper(new ForwardRequest(target));
        }
        public IOR locate(ObjectKey key) { return ior; }
        public boolean isServantSupported() { return false; }
        public java.lang.Object getServant(ObjectKey key) { return null; }
    }

    static java.lang.Object call(org.omg.CORBA.Object obj, String op) {
        ObjectImpl o = (ObjectImpl) obj;
        // A RemarshalException means the request must be rebuilt and sent again; any other
        // exception ends the loop and is returned.
        while (true) {
            try {
                OutputStream out = o._request(op, true);
                out.write_string("hi");
                return o._invoke(out).read_string();
            } catch (RemarshalException e) {
            } catch (Exception e) {
                return e;
            }
        }
    }

    static org.omg.CORBA.Object ref(ORB client, int port, ObjectKey key) {
        // The IOR has an empty type id, so only port and key decide where a call goes.
        return client.iorToObject(new com.ibm.rmi.IOR(client, "", "127.0.0.1", port, key));
    }

    @Test
    public void listenerAnswersGiopAndClosesOnShutdown() throws Exception {
        ORB orb = orb();
        // Port 0 lets the system pick a free port, which createListener returns.
        int port = orb.getTransportManager().createListener(0);
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write("NOT A GIOP MESSAGE".getBytes());
        byte[] b = s.getInputStream().readNBytes(12);
        // Bytes 0 to 3 of the 12-byte GIOP header are the magic and byte 7 is the message type;
        // the listener answers junk with a message error and then closes, as the next read of -1
        // shows.
        assertEquals("GIOP" + Connection.MESSAGE_ERROR, new String(b, 0, 4) + b[7]);
        assertEquals(-1, s.getInputStream().read());
        Socket idle = new Socket("127.0.0.1", port);
        Thread.sleep(100);
        orb.destroy();
        // destroy closes connections that are idle and stops accepting new ones.
        assertEquals(-1, idle.getInputStream().read());
        try {
            new Socket("127.0.0.1", port);
            fail();
        } catch (Exception e) {
        }
    }

    @Test
    public void remoteCalls() throws Exception {
        ORB server = orb();
        ORB client = orb();
        try {
            Echo echo = new Echo();
            server.connect(echo);
            org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(echo));
            assertEquals("hi", call(ref, "echo"));
            assertEquals("IDL:Oops:1.0", ((ApplicationException) call(ref, "fail")).getInputStream().read_string());
            NO_PERMISSION e = (NO_PERMISSION) call(ref, "boom");
            assertEquals(7, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
            // A RuntimeException thrown by the servant reaches the client as UNKNOWN.
            assertTrue(call(ref, "other") instanceof UNKNOWN);
            assertTrue(ref._is_a("IDL:Base:1.0"));
            assertFalse(ref._is_a("IDL:Other:1.0"));
            assertFalse(ref._non_existent());
            assertNull(ref._get_interface_def());
            IOR ior = server.objectToIOR(echo);
            // Locating a connected object gives back its own IOR.
            assertEquals(ior, client.getClientGIOP().locate(ior));
            int port = server.getServerPort();
            Forwarder.target = echo;
            Forwarder.ior = ior;
            assertTrue(server.registerServerSubcontract(Forwarder.class.getName(), 77, -1));
            // A second registration of the same class and id, or a class that does not exist,
            // returns false.
            assertFalse(server.registerServerSubcontract(Forwarder.class.getName(), 77, -1));
            assertFalse(server.registerServerSubcontract("no.such.Subcontract", 78, -1));
            ObjectKey forwarded = new ObjectKey(77, 1, new byte[2]);
            // A key built with 77, the id just registered, is dispatched to Forwarder, and
            // following its forward reaches echo.
            assertEquals("hi", call(ref(client, port, forwarded), "echo"));
            assertEquals(ior, client.getClientGIOP().locate(new com.ibm.rmi.IOR(client, "", "127.0.0.1", port, forwarded)));
            // No subcontract is registered for 99, so the server answers OBJ_ADAPTER.
            assertTrue(call(ref(client, port, new ObjectKey(99, 1, new byte[2])), "echo") instanceof OBJ_ADAPTER);
            server.disconnect(echo);
            assertTrue(call(ref, "echo") instanceof OBJECT_NOT_EXIST);
            assertTrue(ref._non_existent());
            try {
                client.getClientGIOP().locate(ior);
                fail();
            } catch (OBJECT_NOT_EXIST ex) {
            }
            Echo quit = new Echo();
            server.connect(quit);
            // Shutting the transports down inside a request drops the connection, so the client
            // sees COMM_FAILURE.
            assertTrue(call(client.string_to_object(server.object_to_string(quit)), "quit") instanceof COMM_FAILURE);
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    @Test
    public void commTraceDumpsEveryMessage() throws Exception {
        File f = File.createTempFile("comm", null);
        f.deleteOnExit();
        // One ORB is both client and server, so the trace of both ends goes to this one file.
        ORB orb = orb("com.ibm.CORBA.CommTrace", "true", "com.ibm.CORBA.Debug.Output", f.getPath(), null);
        Echo echo = new Echo();
        orb.connect(echo);
        assertEquals("hi", call(orb.string_to_object(orb.object_to_string(echo)), "echo"));
        String text = Files.readString(f.toPath());
        // Four logged messages, two marked as sent, fit the request and the reply each being
        // logged once at each end.
        assertEquals(4, text.split("GIOP message ").length - 1);
        assertEquals(2, text.split(" sent ").length - 1);
        // the request's service contexts: one, id 17, two octets (big-endian, stream format 2)
        assertTrue(text.contains(" 00 00 00 01 00 00 00 11 00 00 00 02 00 02 "));
        orb.destroy();
    }

    @Test(timeout = 20000)
    public void shutdownWithCallsInProgress() throws Exception {
        final ORB server = orb();
        ORB client = orb();
        Echo echo = new Echo();
        server.connect(echo);
        final org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(echo));
        // The minor code asserted here is the one the ORB uses when shutdown(true) is called from
        // inside a request.
        assertEquals(1330446339, ((BAD_INV_ORDER) call(ref, "down")).minor);
        final java.lang.Object[] reply = new java.lang.Object[1];
        Thread held = new Thread() { public void run() { reply[0] = call(ref, "hold"); } };
        Thread down = new Thread() { public void run() { server.shutdown(true); } };
        held.start();
        // Blocks until the servant has reached the hold point, which also guarantees that
        // Echo.held is set.
        Echo.entered.acquire();
        synchronized (Echo.held) { // the reply waits to be sent
            Echo.go.release();
            down.start();
            // The pause lets shutdown start while the reply is still waiting to be sent; leaving
            // the block lets the reply go out.
            Thread.sleep(300);
        }
        held.join();
        down.join();
        // The call begun before shutdown still gets its normal reply.
        assertEquals("hi", reply[0]);
        assertEquals(4, server.getState());
        client.destroy();
        server.destroy();
    }

    @Test
    public void bootstrapServesInitialReferences() throws Exception {
        // Binding port 0 and closing finds a port number for the bootstrap server to use.
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        ORB client = orb("org.omg.CORBA.ORBInitialHost", "127.0.0.1", "org.omg.CORBA.ORBInitialPort", port, null);
        // Port 1 is never contacted; the reference is only a value for the server to serve as
        // Naming.
        String ns = client.object_to_string(ref(client, 1, new ObjectKey(new byte[1])));
        // The server serves its initial references on the port the client was given as
        // ORBInitialPort.
        ORB server = orb("com.ibm.CORBA.BootstrapServer", "true", "org.omg.CORBA.ORBInitialPort", port,
                new String[] { "-ORBInitRef", "Naming=" + ns });
        try {
            assertEquals(ns, client.object_to_string(client.resolve_initial_references("Naming")));
            assertTrue(String.join(" ", client.list_initial_services()).contains("Naming"));
            // An unknown name must raise InvalidName, which is the expected way out of the try.
            client.resolve_initial_references("Nope");
            fail();
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
        } finally {
            client.destroy();
            server.destroy();
        }
    }
}
