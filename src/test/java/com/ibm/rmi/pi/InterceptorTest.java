/*
 * Checks that portable interceptors run on local calls. Init registers one dynamic proxy as both
 * the client and the server request interceptor, and each hook it receives is appended to the
 * shared log. The raise field lets a test make the next receive_request throw. The test traces the
 * hook order for a normal call, a system exception, and ForwardRequest redirects to an unreachable
 * and to a reachable object.
 */
package com.ibm.rmi.pi;

import static com.ibm.rmi.iiop.LocalCallTest.*;
import static org.junit.Assert.*;

import com.ibm.rmi.iiop.ORB;
import java.lang.reflect.*;
import java.util.Vector;
import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfo;

public class InterceptorTest {
    static Vector log = new Vector();
    /** Raised once by the next receive_request. */
    static Exception raise;

    public static class Init extends org.omg.CORBA.LocalObject implements ORBInitializer, InvocationHandler {
        public void pre_init(ORBInitInfo info) {
            Object i = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { ClientRequestInterceptor.class, ServerRequestInterceptor.class }, this);
            try {
                info.add_client_request_interceptor((ClientRequestInterceptor) i);
                info.add_server_request_interceptor((ServerRequestInterceptor) i);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        public void post_init(ORBInitInfo info) { }
        /**
         * Every interceptor method, name() included, arrives here. For receive_exception the
         * exception's repository ID is logged instead of the method name. raise is cleared before
         * throwing, so each setting fails exactly one request and must be set again for the next.
         */
        public Object invoke(Object o, Method m, Object[] a) throws Throwable {
            String p = m.getName();
            log.add(p.equals("receive_exception") ? ((ClientRequestInfo) a[0]).received_exception_id() : p);
            Exception e = raise;
            if (e != null && p.equals("receive_request")) {
                raise = null;
                throw e;
            }
            return p;
        }
    }

    @Test
    public void interceptorsRunOnLocalCalls() {
        ORB orb = init("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName()), other = init("");
        // Two entries, since the one proxy is registered once as client interceptor and once as
        // server interceptor.
        assertEquals(2, orb.getInterceptors().length);
        Impl a = new Impl(), b = new Impl();
        b.ids = new String[] { "IDL:B:1.0" };
        orb.connect(a);
        other.connect(b);
        log.clear();
        new Stub(a).hello();
        String request = "[send_request, receive_request_service_contexts, receive_request, ";
        assertEquals(request + "send_reply, receive_reply]", log.toString());
        raise = new NO_PERMISSION();
        log.clear();
        // The NO_PERMISSION thrown in receive_request reaches the caller, so the server logs
        // send_exception and the client logs the exception ID.
        try { a._non_existent(); fail(); } catch (NO_PERMISSION e) { }
        assertEquals(request + "send_exception, IDL:omg.org/CORBA/NO_PERMISSION:1.0]", log.toString());
        com.ibm.rmi.Profile p = other.objectToIOR(b).getProfile();
        // No servant here for the forward's key: the call goes remote, where no subcontract takes it.
        ForwardRequest away = new ForwardRequest(other.iorToObject(new com.ibm.rmi.IOR(other, "IDL:B:1.0",
                p.getHost(), p.getPort(), new com.ibm.CORBA.iiop.ObjectKey(new byte[1]))));
        raise = away;
        // The same unreachable forward gives true from _non_existent but OBJ_ADAPTER from _is_a
        // and _get_interface_def.
        assertTrue(a._non_existent());
        raise = away;
        try { a._is_a("IDL:X:1.0"); fail(); } catch (OBJ_ADAPTER e) { }
        raise = away;
        try { a._get_interface_def(); fail(); } catch (OBJ_ADAPTER e) { }
        raise = new ForwardRequest(b);
        // a itself does not list IDL:B:1.0, so true shows the request was redone on b.
        assertTrue(a._is_a("IDL:B:1.0"));
        orb.destroy();
        other.destroy();
    }
}
