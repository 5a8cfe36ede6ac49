package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableServer.Servant;

/**
 * IIOP ORB.  Installs a GIOP transport and acts as a container for ORB services
 * such as current creators, subcontracts and interceptors.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler {
    protected GIOPImpl giopTransport;

    /** Server id generated for this ORB instance */
    protected int transientServerId = 0;

    /** The thread group for this ORB */
    protected ThreadGroup threadGroup;

    /*
    * orbLoadTime is added to the name of each ORB instance.
    * It is loaded only once so its the common value for each ORB instance.
    * It holds the last 6 decimal digits of the system time at ORB load.
    */
    public static long orbLoadTime = (System.currentTimeMillis() % 1000000L);


    /** Tracks the most recently generated serverId  */
    protected static Integer lastTransientServerId = new Integer(-1);

    /** number of instances of this orb */
    public static int instanceCounter = 0;

    /** this instance of ORB's number*/
    public int thisInstanceNumber;

    /* Set to true if the class declares connectRemote(Remote, boolean) */
    protected boolean hasOldConnectRemote = false;

    // Parameter types of connectRemote(Remote, boolean)
    private static final Class[] oldConnectRemoteArgs =
            new Class[] { java.rmi.Remote.class, Boolean.TYPE };

    /**
     * Constructor
     */
    protected ORB() {
        // The group is that of the thread constructing the ORB.
        threadGroup = Thread.currentThread().getThreadGroup();


        synchronized (ORB.class) {
            do {
                // The mask is the int literal -1, widened to the long -1, so it keeps every bit;
                // the int cast then keeps the low 32 bits of the time. The sum may wrap around,
                // which is accepted. For example, low bits 1000 plus hashes 20 and 30 give 1050.
                transientServerId = (int) (System.currentTimeMillis() & 0xFFFFFFFF)
                        + System.identityHashCode(this)
                        + System.identityHashCode(Thread.currentThread().getName());
            }
            while (transientServerId == -1 || lastTransientServerId.intValue() == transientServerId);

            lastTransientServerId = new Integer(transientServerId);
        }

        giopTransport = new GIOPImpl(this, this);
        // increment number of ORB instances and uniquely number itself
        synchronized (ORB.class) {
            thisInstanceNumber = instanceCounter++;
        }

        // if no name for this thread, set it so that it can be identified in traces
        final String threadName = Thread.currentThread().getName();

        if ((threadName == null) || (threadName.length() == 0) || (threadName.equals("main")))
        {
            // Example: orbLoadTime 123456 with instance 0 gives "P=123456:O=0:CT". Only unnamed
            // threads or the thread named "main" are renamed.
            final String name = "P=" + orbLoadTime + ":"
                    + "O=" + thisInstanceNumber + ":CT";
            // Renaming a thread can be refused under a security manager, so it runs with this
            // class's own permissions.
            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            Thread.currentThread().setName(name);
                            return null;
                        }
                    }
            );
        }

        // Add a shutdown hook to the vm that shuts down the transport manager
        try {
            // hang onto this so we can unregister it later if we want
            exitHook =
                    (Thread) AccessController.doPrivileged(
                            new PrivilegedAction() {
                                public Object run() {
                                    // The hook goes through getTransportManager(), so it also runs
                                    // checkState(). Any exception is swallowed so that VM exit is
                                    // not disturbed.
                                    Thread shutdownHook = new Thread() {
                                        public void run() {
                                            try {
                                                getTransportManager().shutdown();
                                            } catch (Exception ex) {}
                                        }

                                    }; //Thread class

                                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                                    // The hook is returned and kept in exitHook so that shutdown()
                                    // can remove it. If registration fails, exitHook stays null
                                    // and removal is skipped.
                                    return shutdownHook;
                                }
                            }//action
                    );
        } catch (Exception ex) {
            // A failed registration is only traced, and only when trace logging is on.
            // Construction carries on without a hook.
            if (ORBRas.isTrcLogging) {
                Exception cause = ex;
                if (cause instanceof PrivilegedActionException)
                    cause = ((PrivilegedActionException) cause).getException();

                ORBRas.orbTrcLogger.trace(4112L, this, "<init>:279", cause.toString());
            }
        }

        try {
            // getDeclaredMethod looks only at the concrete runtime class, not at its superclasses.
            // This class's own connectRemote(Remote, boolean) is found only when the concrete
            // class is this class itself. Otherwise a subclass must redeclare the method.
            Method method = this.getClass().getDeclaredMethod("connectRemote", oldConnectRemoteArgs);
            // getDeclaredMethod throws rather than returning null, so reaching this line always
            // sets the flag to true.
            hasOldConnectRemote = method != null;
        } catch (Exception e) {
            // Either security or method not found error, so assume we don't have this flavour.
        }

    }

    //============================================================================================
    // Basic CORBA functions
    //============================================================================================

    public void set_delegate(java.lang.Object wrapper) {
        // Every Servant passed in gets a new DelegateImpl. Other objects go to the inherited
        // handling.
        if (wrapper instanceof Servant) {
            DelegateImpl delegate = new DelegateImpl(this);
            ((Servant) wrapper)._set_delegate(delegate);
        } else
            super.set_delegate(wrapper);
    }

    /**
     * Return the <code>Client GIOP</code> implementation installed in this <code>ORB</code>.
     *
     * @return the <code>Client GIOP</code> implementation installed in this <code>ORB</code>.
     */
    public ClientGIOP getClientGIOP() {
        checkState();

        return giopTransport;
    }

    /**
     * Return the <code>TransportManager</code> implementation from <code>GIOPImpl</code>.
     *
     * @return the <code>TransportManager</code> implementation from <code>GIOPImpl</code>.
     */
    protected TransportManager getTransportManager() {
        checkState();

        return giopTransport.getTransportManager();
    }

    /**
     * Unlike getTransportManager(), this does not call checkState().
     */
    public ORBForTransports getORBForTransports() {
        return giopTransport.getTransportManager();
    }

    //============================================================================================
    // CDR and CDROuput/InputStream creation
    //============================================================================================

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // The default stream starts on a 1024-byte buffer.
        return new CDRInputStream(this, new byte[1024], 1024);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int start) {
        return new CDRInputStream(this, buf, start);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int size, int start, int ngs) {
        return new CDRInputStream(this, buf, size, start, ngs);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int size, boolean inc) {
        return new CDRInputStream(this, buf, size, inc);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream
    newInputStream(byte[] buf, int size, boolean inc, int start, int ngs) {
        return new CDRInputStream(this, buf, size, inc, start, ngs);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte major, byte minor) {
        return new CDROutputStream(this, major, minor);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major, int minor) {
        return new CDROutputStream(this, major, minor);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection connection) {
        return new IIOPOutputStream(this, connection);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection connection, byte major, byte minor) {
        return new IIOPOutputStream(this, connection, major, minor);
    }

    //============================================================================================
    // Server id, interceptors and subcontracts
    //============================================================================================

    /**
     * Return the server ID for this ORB: the configured server ID if it is not
     * negative, otherwise the transient server ID generated for this ORB.
     *
     * @return the server ID of this ORB.
     */
    public int getTransientServerId() {
        int serverId = getServerId();

        // A configured id of zero or more wins; zero counts as configured.
        if (serverId < 0)
            return transientServerId;
        else
            return serverId;
    }

    /**
     * Return an array containing the interceptors of this ORB's interceptor manager
     *
     * @return Interceptor[] The current interceptors.
     */
    public Interceptor[] getInterceptors() {
        return getInterceptorManager().getInterceptors();
    }

    /**
     * Register a server side subcontract for a particular objectKey template
     *
     * @param scid           The server subcontract ID
     * @param template_start The start of the object key template
     * @param object_id_len  The length of the object ID.
     * @return boolean True if the template has been registered, false otherwise.
     */
    public boolean registerServerSubcontract(String scid, int template_start, int object_id_len) {
        return getSubcontractRegistry().registerServerSubcontract(scid, template_start, object_id_len);
    }

    /**
     * Handle a request as a server ORB by dispatching it to the server subcontract
     * of its object key.  A forward request is answered with a location forward.
     *
     * @param request The request.
     * @return ServerResponse The response.
     */
    public ServerResponse process(ServerRequest request) {
        ServerRequestImpl req = (ServerRequestImpl) request;
        // A missing subcontract becomes an OBJ_ADAPTER reply rather than an exception. A forward
        // request becomes a location forward to the target's IOR. Any other exception from
        // dispatch propagates to the caller.
        ServerSubcontract subcontract = subcontractRegistry.getServerSubcontract(req.getObjectKeyObject());

        if (subcontract == null) {
            return req.createSystemExceptionResponse(
                    new OBJ_ADAPTER(
                            1229126529, //minorcode: serversubcontract unavailable
                            CompletionStatus.COMPLETED_NO));
        }
        try {
            return subcontract.dispatch(req);
        } catch (ForwardRequestWrapper forwardEx) {
            return req.createLocationForward(objectToIOR(forwardEx.forward.forward));
        }
    }

    /**
     * Locate an object through the server subcontract of its key.
     *
     * @param key The key used to identify the object.
     * @return IOR Represents the object's location.
     */
    public IOR locate(ObjectKey key) {
        ServerSubcontract subcontract = subcontractRegistry.getServerSubcontract(key);

        // Unlike process(), a missing subcontract here is thrown to the caller.
        if (subcontract == null)
            throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + key,
                    1229126533, CompletionStatus.COMPLETED_NO);
        else
            return subcontract.locate(key);
    }

    //============================================================================================
    // Local connect methods
    //============================================================================================

    public ThreadGroup threadGroup() {
        return threadGroup;
    }

    protected org.omg.CORBA.Object lookupLocalObject(Class di,
                                                     Class stubCl,
                                                     IOR ior,
                                                     ObjectKey key) {
        if (ORBRas.isTrcLogging)      ORBRas.orbTrcLogger.entry(4100L, this, "lookupLocalObject:470", di);

        // Null is returned unless every check passes. The host must match this ORB's server host,
        // ignoring case. The key's server id must equal this ORB's. A subcontract that supports
        // servants must exist, and it must hold a servant for the key.
        String host = ior.getProfile().getHost();

        if (!host.equalsIgnoreCase(getORBServerHost())) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:486", "host is " + host + ":returning null");
            return null;
        }

        int serverId = key.getServerId();

        if (serverId != getTransientServerId()) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:499", "serverId=0x" + Integer.toHexString(serverId) + ":returning null");
            return null;
        }

        ServerSubcontract subcontract = subcontractRegistry.getServerSubcontract(key);

        if (subcontract == null) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:513", "no subcontract for ObjectKey=" + key + ":returning null");
            return null;
        }

        if (!subcontract.isServantSupported()) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:525", "servant not supported:returning null");
            return null;
        }

        Object servant = subcontract.getServant(key);

        if (servant == null) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:536", "no servant for ObjectKey=" + key + ":returning null");
            return null;
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:544",
                servant.getClass().getName() + ", CL:" + servant.getClass().getClassLoader());
        // The servant is cast directly, so a servant that is not a CORBA Object throws
        // ClassCastException.
        return (org.omg.CORBA.Object) servant;
    }

    public Object connectRemote(Remote wrapper, boolean reregister) {
        // Not implemented; always returns null
        return null;
    }

    //============================================================================================
    // Interceptor support
    //============================================================================================

    protected Current get_current(String identifier) {
        Current result = null;

        // Returns null when no creator is registered for the id.
        CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);


        if (creator != null) {
            result = creator.create_current();
        }
        return result;
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references:618", id);
        org.omg.CORBA.Object result = get_current(id);

        // A registered current creator takes precedence over the inherited lookup of the same id.
        if (result == null)
            result = super.resolve_initial_references(id);

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references:630", result);
        return result;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] modifierList) throws InvalidName {

        org.omg.CORBA.Object result;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references_remote:645", id);
            ORBRas.orbTrcLogger.trace(4112L, this, "resolve_initial_references_remote:648", "modifierList is:", modifierList);
        }

        result = super.resolve_initial_references_remote(id, modifierList);

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references_remote:657", result);
        return result;
    }

    public String[] list_initial_services() {
        String[] superList = super.list_initial_services();

        int newListSize = currentCreators.size();
        int enumIndex = -1;
        String[] newList = new String[superList.length + newListSize];

        // Current creator ids come first, in Hashtable order, which is unspecified. The inherited
        // services follow. An id present in both lists appears twice.
        for (Enumeration e = currentCreators.keys(); e.hasMoreElements(); ) {
            enumIndex++;
            newList[enumIndex] = (String) e.nextElement();
        }

        for (int i = 0; i < superList.length; i++) {
            enumIndex++;
            newList[enumIndex] = superList[i];
        }

        return newList;
    }

    protected void registerCurrentCreator(String id, CurrentCreator cc) {
        currentCreators.put(id, cc);
    }

    //============================================================================================
    // Access to corba ORB's protected methods
    //============================================================================================

    protected boolean CommTraceIsEnabled() {
        // The property is read only once and then cached. After enableCommTrace() or
        // disableCommTrace(), the property is never consulted.
        if (!commTraceVarSet) {
            commTraceVarSet = true;
            String value = propList.getProperty("com.ibm.CORBA.CommTrace");

            // Only "true", in any case, enables tracing; a missing property disables it.
            commTraceEnabled = (value != null) ? value.equalsIgnoreCase("true") : false;
            // Any value at all, even "false", turns splitting on. Nothing here turns it off again.
            if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
                Trace.split = true;
        }
        return commTraceEnabled;
    }

    protected void enableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = true;
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
            Trace.split = true;
    }

    protected void disableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    /**
     * Redeclaring these as protected here makes them callable by other classes in this package.
     */
    protected String getProperty(String name) {
        return super.getProperty(name);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    protected ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion pv) {
        return super.getCodeBaseServant(pv);
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    //============================================================================================
    // Utility methods
    //============================================================================================

    protected ServiceContext getStreamFormatVersionCtx() {
        // Built on first use and then reused for every later call.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream sout = newOutputStream();

            // The endian marker has to precede the octet so that the encapsulation can be decoded.
            sout.putEndian();
            sout.write_octet((byte) 2);

            // set-up this streamFormat
            streamFormatCtx = new com.ibm.rmi.ServiceContext(RMICustomMaxStreamFormat.value, sout.toByteArray());
            // The buffer is released only after toByteArray() has taken the bytes.
            sout.releaseBuffer();
        }

        return streamFormatCtx;
    }

    /**
     * Create a new TCP/IP listener on the specifed port.  This is a non CORBA method.
     *
     * @param port The port number to create a listener on.
     */
    public void createListener(int port) {
        getTransportManager().createListener(port);
    }

    /**
     * Create the bootstrap server for this ORB.
     *
     * @param props Properties from the super class
     */

    protected void createBootstrapServer(Properties props) {
        // The server object is not kept here.
        new BootstrapServer(this, props);
    }

    protected void createBootstrapServer(int serveNonExistant, Properties props) {
        new BootstrapServer(this, serveNonExistant, props);
    }

    public boolean isShortExceptionDetails() {
        // True for any value of the property, including "false".
        return propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null;
    }

    /**
     * Shuts down the <code>ORB</code>. It is similar to the destroy()
     * method except that it doesn't destroy the ORB.  Shuts down the POA,
     * notifies waiters on the shutdown object, removes the shutdown hook and
     * shuts down the transport manager and thread pool.
     *
     * @param waitForCompletion Do we wait for all requests to be processed on shutdown.
     */

    public synchronized void shutdown(boolean waitForCompletion) {
        // check with J2EE container plugin to see if this
        // method call is authorzized. raise exception if not

        J2EEContainerPlugin container = getJ2EEContainerPlugin();

        // The container permission check runs before the state check, so a refused caller gets
        // NO_PERMISSION even when the ORB is already shut down.
        try {
            if (container != null)
                container.checkShutdown();
        } catch (NO_PERMISSION ex) {
            // This logger call is not guarded by isTrcLogging.
            ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:868", ex);
            throw ex;
        }

        checkState();
        int state = getState();
        // Only states 1 and 2 proceed; any other state returns quietly. Because of this, a
        // repeated or nested shutdown is a no-op.
        if (state != 1 && state != 2) {
            return;
        }

        // The state is moved to 3 before the POA is shut down, so calls re-entering during POA
        // shutdown return at the check above. If POA shutdown refuses, the state goes back, so
        // that a later shutdown still runs.
        setState(3);

        // shutdown the POA
        try {
            POAManagerImpl.shutdown(this, waitForCompletion);
        } catch (BAD_INV_ORDER ex) {
            setState(state);
            // The POA's BAD_INV_ORDER with this minor code is replaced by one with minor code
            // 1330446339. Any other BAD_INV_ORDER is rethrown unchanged.
            if (ex.minor == 1330446342) {
                throw new BAD_INV_ORDER(
                        "SERVANT_MANAGER_EXISTS",
                        1330446339,
                        CompletionStatus.COMPLETED_NO);
            }
            throw ex;
        }

        // now notify the shutdown object
        synchronized (shutdownObj) {
            // notifyAll() wakes every thread waiting in run().
            shutdownObj.notifyAll();
        }

        // remove the shutdown hook
        try {
            // Removing a hook fails once the VM is already shutting down. Such failures are only
            // traced.
            if (exitHook != null)
                Runtime.getRuntime().removeShutdownHook(exitHook);
        } catch (Exception ex) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "shutdown:902", ex.toString());
            }
        }

        // Cleanup the corba ORB
        getTransportManager().shutdown();
        getThreadPool().cleanup();

        // State 4 is reached only if every step above returned normally.
        setState(4);
    }

    /**
     * destroys the <code>ORB</code>. Causes shutdown(true) to be invoked
     * if shutdown has not yet been called.
     */
    public synchronized void destroy() {
        // check with J2EE container plugin to see if this
        // method call is authorzized. raise exception if not

        J2EEContainerPlugin container = getJ2EEContainerPlugin();

        try {
            if (container != null)
                container.checkDestroy();
        } catch (NO_PERMISSION ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "destroy:940", ex);
            throw ex;
        }

        int state = getState();
        // call shutdown() only if it has not been started yet
        if (state == 1 || state == 2) shutdown(true);

        // if servicing_an_invocation() return true then the destroy is illegal.
        // servicing_an_invocation() currently always returns false.
        if ( servicing_an_invocation()) {
            throw new BAD_INV_ORDER("ORB destroying while servicing a request",
                    1330446339,
                    CompletionStatus.COMPLETED_NO);
        }

        // The state is set to 5 whatever the state was on entry.
        setState(5);
    }

    private boolean servicing_an_invocation() {
        return false;
    }

    //============================================================================================
    // Private fields
    //============================================================================================

    private Hashtable currentCreators = new Hashtable();
    /**
     * Null when hook registration failed in the constructor.
     */
    private Thread exitHook = null;
    private ServiceContext streamFormatCtx = null;
    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;
}
