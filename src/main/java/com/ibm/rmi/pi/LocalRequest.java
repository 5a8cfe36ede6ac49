/*
 * Serves as both the client and the server request info for a call that stays in this process, and
 * drives the ORB's interceptors over it. The constructor snapshots the interceptor lists.
 * runRequestInterceptors1 runs the client send points, runRequestInterceptors2 runs the server
 * receive points, setException records the outcome, and runResponseInterceptors runs the reply
 * points in reverse. The counters clientsRun and serversRun record how far the request points got,
 * so that only interceptors that started receive a reply point.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;

import org.omg.CORBA.*;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;

/**
 * The client and server request info of a local call.
 */
public class LocalRequest extends LocalObject implements ClientRequestInfo, ServerRequestInfo {
    private final String operation;
    private final org.omg.CORBA.Object self;
    private final ClientRequestInterceptor[] clients;
    private final ServerRequestInterceptor[] servers;
    /** The interceptors whose request points ran get a response point. */
    private int clientsRun, serversRun;
    /**
     * The outcome set by setException, which reply_status and received_exception_id read.
     */
    private Throwable exception;
    private ForwardRequest forward;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object self) {
        this.operation = operation;
        this.self = self;
        InterceptorManager manager = orb.getInterceptorManager();
        // The lists are copied to arrays, so interceptors added later do not change this call.
        clients = (ClientRequestInterceptor[]) manager.clientInterceptors.toArray(new ClientRequestInterceptor[0]);
        servers = (ServerRequestInterceptor[]) manager.serverInterceptors.toArray(new ServerRequestInterceptor[0]);
    }

    public void runRequestInterceptors1() throws ForwardRequest {
        // If send_request throws, clientsRun stays at the index of the interceptor that failed, so
        // that interceptor and the later ones get no reply point; for example, with 3 clients, a
        // throw from the second leaves clientsRun at 1.
        for (; clientsRun < clients.length; clientsRun++)
            clients[clientsRun].send_request(this);
    }

    public void runRequestInterceptors2() throws ForwardRequest {
        // The server side counts the same way: only servers whose receive_request_service_contexts
        // returned are counted.
        for (; serversRun < servers.length; serversRun++)
            servers[serversRun].receive_request_service_contexts(this);
        // receive_request starts only after every counted server has passed its service-context
        // point, and it runs over those same servers.
        for (int i = 0; i < serversRun; i++)
            servers[i].receive_request(this);
    }

    /** Run the reply points, servers first, in reverse order; an exception ends the run. */
    public void runResponseInterceptors() throws ForwardRequest {
        // One index spans both arrays, and values at or above clientsRun select server i -
        // clientsRun. With 2 clients and 3 servers run, i goes 4, 3, 2 over servers 2, 1, 0, then
        // 1, 0 over clients 1, 0.
        for (int i = serversRun + clientsRun - 1; i >= 0; i--) {
            if (i >= clientsRun) {
                ServerRequestInterceptor server = servers[i - clientsRun];
                // A forward takes precedence over a recorded exception, which in turn takes
                // precedence over a normal reply, on both the server and the client side.
                if (forward != null)
                    server.send_other(this);
                else if (exception != null)
                    server.send_exception(this);
                else
                    server.send_reply(this);
            } else if (forward != null)
                clients[i].receive_other(this);
            else if (exception != null)
                clients[i].receive_exception(this);
            else
                clients[i].receive_reply(this);
        }
        // A recorded forward is thrown to the caller only after every reply point has run.
        if (forward != null)
            throw forward;
    }

    /** A ForwardRequest makes the call a location forward. */
    public void setException(Throwable exception) {
        // A forward and an exception are stored in separate fields, so one call can hold both;
        // reply_status then reports the forward.
        if (exception instanceof ForwardRequest)
            forward = (ForwardRequest) exception;
        else
            this.exception = exception;
    }

    public String operation() {
        return operation;
    }

    public short reply_status() {
        // Status precedence: LOCATION_FORWARD first, then SUCCESSFUL when there is no exception,
        // then USER_EXCEPTION for a UserException, and SYSTEM_EXCEPTION for any other throwable,
        // including non-CORBA ones.
        if (forward != null)
            return LOCATION_FORWARD.value;
        if (exception == null)
            return SUCCESSFUL.value;
        return exception instanceof UserException ? USER_EXCEPTION.value : SYSTEM_EXCEPTION.value;
    }

    public org.omg.CORBA.Object forward_reference() {
        // Raises BAD_INV_ORDER unless a forward was recorded.
        if (forward == null)
            throw new BAD_INV_ORDER("not forwarded");
        return forward.forward;
    }

    public org.omg.CORBA.Object target() {
        return self;
    }

    public String received_exception_id() {
        if (exception == null)
            throw new BAD_INV_ORDER("no exception");
        // The id is built from the class name: org.omg.CORBA.BAD_PARAM gives
        // IDL:omg.org/CORBA/BAD_PARAM:1.0, and a class outside org.omg such as a.b.MyError gives
        // IDL:a/b/MyError:1.0.
        String name = exception.getClass().getName().replace('.', '/');
        if (name.startsWith("org/omg/"))
            name = "omg.org/" + name.substring(8);
        return "IDL:" + name + ":1.0";
    }

    // No slots are allocated; what a local call does not carry raises NO_IMPLEMENT.
    public Any get_slot(int id) throws InvalidSlot { throw new InvalidSlot(); }
    public void set_slot(int id, Any data) throws InvalidSlot { throw new InvalidSlot(); }
    public int request_id() { throw new NO_IMPLEMENT(); }
    public boolean response_expected() { throw new NO_IMPLEMENT(); }
    public short sync_scope() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object effective_target() { throw new NO_IMPLEMENT(); }
    public byte[] object_id() { throw new NO_IMPLEMENT(); }
    public String target_most_derived_interface() { throw new NO_IMPLEMENT(); }
    public boolean target_is_a(String id) { throw new NO_IMPLEMENT(); }
    public String server_id() { throw new NO_IMPLEMENT(); }
    public String orb_id() { throw new NO_IMPLEMENT(); }
    public ServiceContext get_request_service_context(int id) { throw new NO_IMPLEMENT(); }
    public ServiceContext get_reply_service_context(int id) { throw new NO_IMPLEMENT(); }
    public void add_request_service_context(ServiceContext context, boolean replace) { throw new NO_IMPLEMENT(); }
    public void add_reply_service_context(ServiceContext context, boolean replace) { throw new NO_IMPLEMENT(); }
    public Parameter[] arguments() { throw new NO_IMPLEMENT(); }
    public TypeCode[] exceptions() { throw new NO_IMPLEMENT(); }
    public String[] contexts() { throw new NO_IMPLEMENT(); }
    public String[] operation_context() { throw new NO_IMPLEMENT(); }
    public Any result() { throw new NO_IMPLEMENT(); }
    public Any received_exception() { throw new NO_IMPLEMENT(); }
    public Any sending_exception() { throw new NO_IMPLEMENT(); }
    public TaggedProfile effective_profile() { throw new NO_IMPLEMENT(); }
    public TaggedComponent get_effective_component(int id) { throw new NO_IMPLEMENT(); }
    public TaggedComponent[] get_effective_components(int id) { throw new NO_IMPLEMENT(); }
    public Policy get_request_policy(int type) { throw new NO_IMPLEMENT(); }
    public Policy get_server_policy(int type) { throw new NO_IMPLEMENT(); }
    public byte[] adapter_id() { throw new NO_IMPLEMENT(); }
    public String[] adapter_name() { throw new NO_IMPLEMENT(); }
}
