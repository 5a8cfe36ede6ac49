/*
 * Given to ORB initializers during start-up. The interceptors they add go straight into the
 * InterceptorManager's lists, and the initial references they register go to the manager's ORB.
 * The arguments are the ones passed to runORBInitializers.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.*;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.*;

/**
 * What the ORB's initializers register interceptors and initial references with.
 */
public class ORBInitInfo extends LocalObject implements org.omg.PortableInterceptor.ORBInitInfo {
    private final InterceptorManager manager;
    private final String[] args;

    ORBInitInfo(InterceptorManager manager, String[] args) {
        this.manager = manager;
        // A null argument array becomes an empty one, so arguments() does not return null.
        this.args = args != null ? args : new String[0];
    }

    public String[] arguments() {
        return args;
    }

    public String orb_id() {
        return "";
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        // An empty id or an id already registered raises InvalidName; this check comes before the
        // nil check, so a duplicate id with a null object reports InvalidName.
        if (id.length() == 0 || manager.orb.getInitialReference(id) != null)
            throw new InvalidName(id);
        if (obj == null)
            throw new BAD_PARAM("nil initial reference");
        manager.orb.registerInitialReference(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        try {
            // The ORB's InvalidName is translated into the PortableInterceptor InvalidName that
            // this interface declares.
            return manager.orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    /** Names are not checked: DuplicateName is never raised. */
    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) {
        // The list accepts duplicates, so an interceptor added twice runs twice.
        manager.clientInterceptors.add(interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) {
        manager.serverInterceptors.add(interceptor);
    }

    // IOR interceptors, codecs, slots and policies do not exist here.
    public void add_ior_interceptor(IORInterceptor interceptor) { throw new NO_IMPLEMENT(); }
    public CodecFactory codec_factory() { throw new NO_IMPLEMENT(); }
    public int allocate_slot_id() { throw new NO_IMPLEMENT(); }
    public void register_policy_factory(int type, PolicyFactory factory) { throw new NO_IMPLEMENT(); }
}
