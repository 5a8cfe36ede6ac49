/*
 * Carries the ORB data shared by the client and server paths: a property table built once in
 * set_parameters, a state number that run and checkState read, initial references, and the pool,
 * interceptor manager and registry handed to the IIOP level. objectToIOR and iorToObject move
 * references in both directions, and the string conversions wrap them. connect registers a servant
 * with the registry's ServerDelegate and gives it a delegate with a fresh IOR, and disconnect
 * undoes that. Initial references are looked up locally first, then by "get" and "list" requests
 * to a bootstrap INIT object.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.pi.InterceptorManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The CORBA level of the ORB: properties, states (1 created, 2 initialised, 3 shutting down, 4 shut down,
 * 5 destroyed), initial references, object references and the services the IIOP level builds on.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    /** System properties overlaid by the properties and arguments given to ORB.init. */
    protected Properties propList = new Properties();

    /**
     * Supplies the ServerDelegate whose keys connect registers and disconnect removes, and the
     * server subcontracts that local stubs are bound to.
     */
    protected SubcontractRegistry subcontractRegistry = new SubcontractRegistry(this);

    /** Threads in run() wait on this until the ORB shuts down. */
    protected final Object shutdownObj = new Object();

    /**
     * Volatile so that checkState and the run loop see a new state without taking a lock.
     */
    private volatile int state = 1;
    private final InterceptorManager interceptorManager = new InterceptorManager(this);
    /**
     * Pool threads join the thread group of the thread that constructs the ORB.
     */
    private final ThreadPool threadPool = new ThreadPool(Thread.currentThread().getThreadGroup(), "ORB");
    /**
     * Each thread sees only the ServantObject it set itself, and null until then.
     */
    private final ThreadLocal proxyServantInvoke = new ThreadLocal();
    private final Delegate disconnectedDelegate = new DisconnectedDelegate();
    /** Initial references: name to stringified IOR or object. */
    private final Hashtable initialReferences = new Hashtable();
    private String serverHost;

    /**
     * Later sources override earlier ones: system properties first, then the given properties. The
     * -ORBInitRef arguments go to the initial references, not the property table.
     */
    protected void set_parameters(String[] args, Properties props) {
        propList.putAll(System.getProperties());
        if (props != null) {
            // String values, the defaults' too; putAll then adds object values such as the container plugin
            for (Iterator names = props.stringPropertyNames().iterator(); names.hasNext();) {
                String name = (String) names.next();
                propList.setProperty(name, props.getProperty(name));
            }
            propList.putAll(props);
        }
        // The bound stops one short so args[++i] always exists, and a final "-ORBInitRef" with no
        // value is ignored. "NameService=IOR:..." maps NameService to the text after the first
        // '=', while "=x" or a value without '=' is dropped.
        for (int i = 0; args != null && i < args.length - 1; i++) {
            if (args[i].equals("-ORBInitRef")) {
                String ref = args[++i];
                int eq = ref.indexOf('=');
                if (eq > 0)
                    initialReferences.put(ref.substring(0, eq), ref.substring(eq + 1));
            }
        }
        // Trace settings are static in ORBRas, so they apply to every ORB in the process.
        ORBRas.configure(getProperty("com.ibm.CORBA.Debug"), getProperty("com.ibm.CORBA.Debug.Output"));
        // Initializers run after the property table is complete and before the bootstrap server
        // and state 2, so they see the final values.
        interceptorManager.runORBInitializers(args, propList);
        if ("true".equalsIgnoreCase(getProperty("com.ibm.CORBA.BootstrapServer")))
            createBootstrapServer(propList);
        setState(2);
    }

    /**
     * The applet is not used, and with no arguments no -ORBInitRef entries are read.
     */
    protected void set_parameters(java.applet.Applet app, Properties props) {
        set_parameters((String[]) null, props);
    }


    public abstract ClientGIOP getClientGIOP();

    public abstract int getTransientServerId();

    public abstract int getServerPort();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract void createBootstrapServer(Properties props);

    protected abstract org.omg.CORBA.Object lookupLocalObject(Class di, Class stubCl, IOR ior, ObjectKey key);


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only state 5 is rejected; an ORB that is shutting down or shut down still passes.
     */
    public void checkState() {
        if (state == 5)
            throw new OBJECT_NOT_EXIST("ORB is destroyed");
    }

    /** Wait until the ORB is shut down. */
    public void run() {
        checkState();
        synchronized (shutdownObj) {
            // setState does not notify, so the loop rechecks only when shutdownObj is notified,
            // and it ends once the state is neither 1 nor 2. An interrupt restores the flag and
            // returns early.
            while (state == 1 || state == 2) {
                try {
                    shutdownObj.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }


    protected String getProperty(String name) {
        return propList.getProperty(name);
    }

    private int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        try {
            // Values are trimmed, so " 2809 " parses, and a missing or non-numeric value gives the
            // default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getServerId() {
        return getIntProperty("com.ibm.CORBA.ServerId", -1);
    }

    public synchronized String getORBServerHost() {
        // Resolved once and then cached. The LocalHost property comes first, then the local
        // address, then "localhost" when that lookup fails. Synchronization makes concurrent first
        // calls agree.
        if (serverHost == null) {
            serverHost = getProperty("com.ibm.CORBA.LocalHost");
            if (serverHost == null) {
                try {
                    serverHost = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                    serverHost = "localhost";
                }
            }
        }
        return serverHost;
    }

    protected int getListenerPort() {
        return getIntProperty("com.ibm.CORBA.ListenerPort", 0);
    }

    protected int getFragmentSize() {
        return getIntProperty("com.ibm.CORBA.FragmentSize", 1024);
    }

    protected int getBufferSize() {
        return getIntProperty("com.ibm.CORBA.BufferSize", 2048);
    }

    protected int getSocketQueueDepth() {
        return getIntProperty("com.ibm.CORBA.ServerSocketQueueDepth", 50);
    }

    protected ThreadPool getThreadPool() {
        return threadPool;
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return new CodeSetComponentInfo();
    }

    /** No partner version context is sent. */
    protected ServiceContext getPartnerServiceCtx() {
        return null;
    }

    /** No codebase server exists. */
    protected ObjectImpl getCodeBaseServant(PartnerVersion pv) {
        return null;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        // Only an object value put into the table through the given properties counts; a String
        // under the same name yields null.
        Object plugin = propList.get("com.ibm.CORBA.J2EEContainerPlugin");
        return plugin instanceof J2EEContainerPlugin ? (J2EEContainerPlugin) plugin : null;
    }

    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    public SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }

    /** @return the delegate of disconnected objects: every call raises OBJECT_NOT_EXIST */
    public Delegate getDisconnectedDelegate() {
        return disconnectedDelegate;
    }

    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyServantInvoke.get();
    }

    public void setProxyServantInvoke(ServantObject servantObject) {
        proxyServantInvoke.set(servantObject);
    }


    /** An object with no delegate yet is connected first; null gives the nil IOR. */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // Writing a null reference and reading it back yields the nil IOR, which has no
            // profile.
            OutputStream nil = newOutputStream();
            nil.write_Object(null);
            return new com.ibm.rmi.IOR(this, nil.create_input_stream());
        }
        ObjectImpl impl = (ObjectImpl) obj;
        Delegate delegate;
        // ObjectImpl._get_delegate throws BAD_OPERATION when no delegate is set, so an unconnected
        // object is connected here and its new delegate read again.
        try {
            delegate = impl._get_delegate();
        } catch (BAD_OPERATION e) {
            connect(obj);
            delegate = impl._get_delegate();
        }
        if (!(delegate instanceof ClientDelegate))
            throw new BAD_PARAM("object is not a reference of this ORB");
        ClientDelegate client = (ClientDelegate) delegate;
        // A delegate with no IOR yet gets a callback IOR built from this ORB's server host and
        // port.
        if (client.marshal() == null && client instanceof com.ibm.CORBA.iiop.ClientDelegate)
            return ((com.ibm.CORBA.iiop.ClientDelegate) client).getCallbackIOR(getORBServerHost(), getServerPort());
        return client.marshal();
    }

    /** @return a stub for the IOR, with a local servant when this ORB serves the object; null for nil */
    public org.omg.CORBA.Object iorToObject(com.ibm.rmi.IOR ior) {
        if (ior.isNil())
            return null;
        ObjectImpl stub = new GenericStub(ior.getTypeId());
        com.ibm.CORBA.iiop.ClientDelegate delegate = new com.ibm.CORBA.iiop.ClientDelegate();
        Object servant = null;
        ObjectKey key = null;
        // A headless IOR names no endpoint, so no local lookup is tried and the key stays null.
        if (!ior.isHeadless()) {
            key = ior.getProfile().getObjectKeyObject();
            try {
                servant = lookupLocalObject(null, null, ior, key);
            } catch (ClassCastException e) {
                // A servant that is not a CORBA object (a POA servant) is reached through the transport.
            }
        }
        // A servant connected here hands on its own delegate, so that disconnect reaches every reference.
        Delegate own = servant instanceof ObjectImpl ? ((ObjectImpl) servant)._get_delegate() : null;
        // There are three outcomes: reuse the local object's own delegate, bind the new delegate
        // to the servant and the subcontract for its key, or make a plain remote delegate.
        if (own instanceof com.ibm.CORBA.iiop.ClientDelegate)
            delegate = (com.ibm.CORBA.iiop.ClientDelegate) own;
        else if (servant != null)
            delegate.setOrb(this, ior, servant, subcontractRegistry.getServerSubcontract(key));
        else
            delegate.setOrb(this, ior);
        stub._set_delegate(delegate);
        return stub;
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        // Both string conversions refuse only a destroyed ORB; a malformed string raises BAD_PARAM
        // from the IOR parser.
        checkState();
        return objectToIOR(obj).stringify();
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        checkState();
        return iorToObject(new com.ibm.rmi.IOR(this, str));
    }

    /** Connect an ObjectImpl that implements InvokeHandler to the ORB's ServerDelegate. */
    public void connect(org.omg.CORBA.Object obj) {
        checkState();
        ObjectImpl impl = (ObjectImpl) obj;
        try {
            Delegate old = impl._get_delegate();
            // Only a delegate that already holds a servant counts as connected, so a plain remote
            // delegate is replaced.
            if (old instanceof com.ibm.CORBA.iiop.ClientDelegate
                    && ((com.ibm.CORBA.iiop.ClientDelegate) old).getCorbaServant() != null) {
                // Connecting twice to the same ORB does nothing, so the registered key and IOR
                // stay unchanged.
                if (((ClientDelegate) old).orb == this)
                    return;
                throw new BAD_INV_ORDER("object is connected to another ORB");
            }
        } catch (BAD_OPERATION e) {
            // no delegate yet
        }
        ServerDelegate serverDelegate = subcontractRegistry.getServerDelegate();
        ObjectKey key = serverDelegate.register(obj);
        // The IOR takes the object's first repository id as its type, plus this ORB's host and
        // server port.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this, impl._ids()[0], getORBServerHost(), getServerPort(), key);
        com.ibm.CORBA.iiop.ClientDelegate delegate = new com.ibm.CORBA.iiop.ClientDelegate();
        delegate.setOrb(this, ior, obj, serverDelegate);
        impl._set_delegate(delegate);
    }

    /** Disconnect an object connected to this ORB; calls in progress finish. */
    public void disconnect(org.omg.CORBA.Object obj) {
        Delegate delegate = ((ObjectImpl) obj)._get_delegate();
        if (delegate instanceof com.ibm.CORBA.iiop.ClientDelegate) {
            com.ibm.CORBA.iiop.ClientDelegate client = (com.ibm.CORBA.iiop.ClientDelegate) delegate;
            IOR ior = client.marshal();
            // The key is unregistered before unexport. A delegate with no IOR is only unexported,
            // and delegates of other kinds are left alone.
            if (ior != null)
                subcontractRegistry.getServerDelegate().unregister(ior.getProfile().getObjectKeyObject());
            client.unexport();
        }
    }

    public OutputStream create_output_stream() {
        return newOutputStream();
    }


    /** @return the initial reference registered in this ORB, or null */
    public org.omg.CORBA.Object getInitialReference(String id) {
        Object ref = initialReferences.get(id);
        // Strings from -ORBInitRef are parsed again on each lookup, while objects from
        // registerInitialReference come back as stored.
        if (ref instanceof String)
            return string_to_object((String) ref);
        return (org.omg.CORBA.Object) ref;
    }

    public String[] listInitialReferences() {
        return (String[]) new Vector(initialReferences.keySet()).toArray(new String[0]);
    }

    public void registerInitialReference(String id, org.omg.CORBA.Object obj) {
        initialReferences.put(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        checkState();
        org.omg.CORBA.Object result = getInitialReference(id);
        // A local entry wins; otherwise the default bootstrap endpoint is asked, and InvalidName
        // follows if it gives nothing.
        return result != null ? result : resolve_initial_references_remote(id, null);
    }

    public String[] list_initial_services() {
        checkState();
        Vector names = new Vector(initialReferences.keySet());
        String[] remote = new String[0];
        try {
            // Any failure, from the connection to a malformed reply, leaves remote empty so only
            // local names are returned. Remote names already present locally are not added twice.
            InputStream in = invokeBootstrap(bootstrapEndpoint(), "list", null);
            remote = new String[in.read_ulong()];
            for (int i = 0; i < remote.length; i++)
                remote[i] = in.read_string();
        } catch (Exception e) {
            // no bootstrap server answers
        }
        for (int i = 0; i < remote.length; i++) {
            if (!names.contains(remote[i]))
                names.add(remote[i]);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** @param modifierList "host:port" bootstrap endpoints to try, or null for ORBInitialHost/Port */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] modifierList)
            throws InvalidName {
        String[] endpoints = modifierList != null ? modifierList : new String[] { bootstrapEndpoint() };
        for (int i = 0; i < endpoints.length; i++) {
            try {
                // A nil answer or a SystemException moves on to the next endpoint, and InvalidName
                // is thrown only after all endpoints fail.
                org.omg.CORBA.Object result = invokeBootstrap(endpoints[i], "get", id).read_Object();
                if (result != null)
                    return result;
            } catch (SystemException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "resolve_initial_references_remote", endpoints[i], e);
            }
        }
        throw new InvalidName(id);
    }

    private String bootstrapEndpoint() {
        String host = getProperty("org.omg.CORBA.ORBInitialHost");
        // With neither property set, this gives this ORB's server host and port 2809, as in
        // "host:2809".
        return (host != null ? host : getORBServerHost()) + ":" + getIntProperty("org.omg.CORBA.ORBInitialPort", 2809);
    }

    /** Send a bootstrap request ("get" with the name, or "list") to the INIT object at host:port. */
    private InputStream invokeBootstrap(String endpoint, String operation, String name) {
        // The split is at the last ':', so "host:2809" gives host "host" and port 2809. A string
        // with no ':' is read entirely as the port and gives an empty host, hence a headless
        // reference.
        int colon = endpoint.lastIndexOf(':');
        int port;
        try {
            port = Integer.parseInt(endpoint.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new BAD_PARAM("bad endpoint " + endpoint);
        }
        // The bootstrap object is addressed by the fixed key INIT, with an empty type id.
        ObjectKey key = new ObjectKey("INIT".getBytes());
        ObjectImpl boot = (ObjectImpl) iorToObject(
                new com.ibm.rmi.IOR(this, "", endpoint.substring(0, Math.max(colon, 0)), port, key));
        // A forward has already moved the stub's target inside its delegate, so the request is
        // rebuilt and resent. A user exception from the server becomes UNKNOWN carrying its id.
        while (true) {
            try {
                OutputStream out = boot._request(operation, true);
                if (name != null)
                    out.write_string(name);
                return boot._invoke(out);
            } catch (RemarshalException e) {
                // send again
            } catch (ApplicationException e) {
                throw new org.omg.CORBA.UNKNOWN(e.getId());
            }
        }
    }

    /** A stub for a reference of any type. */
    private static class GenericStub extends org.omg.CORBA_2_3.portable.ObjectImpl {
        private final String[] ids;

        GenericStub(String typeId) {
            ids = new String[] { typeId };
        }
        public String[] _ids() {
            return ids;
        }
    }

    /** The delegate of a disconnected object. */
    private static class DisconnectedDelegate extends Delegate {
        /**
         * Builds a new exception for each call, so each throw gets its own stack trace.
         */
        private static OBJECT_NOT_EXIST gone() {
            return new OBJECT_NOT_EXIST("object is disconnected");
        }
        public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) { throw gone(); }
        public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) { throw gone(); }
        public void release(org.omg.CORBA.Object self) { throw gone(); }
        public boolean is_a(org.omg.CORBA.Object self, String repId) { throw gone(); }
        public boolean non_existent(org.omg.CORBA.Object self) { throw gone(); }
        public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) { throw gone(); }
        public int hash(org.omg.CORBA.Object self, int max) { throw gone(); }
        public Request request(org.omg.CORBA.Object self, String operation) { throw gone(); }
        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                      NamedValue result) { throw gone(); }
        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                      NamedValue result, ExceptionList exclist, ContextList ctxlist) { throw gone(); }
        public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) { throw gone(); }
        public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) { throw gone(); }
    }
}
