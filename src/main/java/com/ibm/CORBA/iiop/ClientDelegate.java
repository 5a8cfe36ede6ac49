package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * This class implements the IIOP specific client side of the delegation model.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate
                            implements InvocationHandler, TransientAllocation {
    private ServantObjectImpl localServant;
    private ServerDelegate serverDelegate;
    private boolean disconnected;
    private SubcontractRegistry registry;
    // headless IOR used by callback IORs
    private IOR headlessIOR = null;
    private boolean clientCallback = false;

    // Cache of dynamic proxies, keyed by stub class, so that a proxy
    // is only generated once per class.
    private Map proxyCache = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Initialize the delegate with an ORB and IOR
     * <p>
     * @param corbaORB   The ORB to use
     * @param ior        The IOR to connect to
     */
    public void setOrb (com.ibm.rmi.corba.ORB corbaORB, com.ibm.rmi.IOR ior) {

        // A headless IOR is kept aside and not unmarshalled; only getCallbackIOR turns it into a
        // usable IOR later.
        clientCallback = ior.isHeadless();

        // don't marshal headless IORs at this time
        if (clientCallback)
            setHeadlessIOR(ior);
        else
            unmarshal(ior);

        // set up the ORB
        setOrb ((ORB) corbaORB);

        // need the registry
        registry = corbaORB.getSubcontractRegistry();
    }


    /**
     * Initialise for local dispatch
     */
    public void setOrb (com.ibm.rmi.corba.ORB corbaORB,
                        com.ibm.rmi.IOR ior,
                        Object servant, ServerSubcontract serverDelegate)
    {
        // The ORB must be set first, because setServant builds a ServantObjectImpl from it.
        setOrb (corbaORB, ior);
        setServant (servant, serverDelegate);
    }


    /**
     * Detach this delegate from its local servant.
     */
    public final synchronized void unexport ()
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"unexport:218");
        }
   
        // When requests are still running, the tie keeps its delegate here;
        // decrementRequestCounter replaces it once the count falls to zero.
        if (localServant != null)
        {
            // If no requests are in progress, can tear down a local servant
            // immediately.
            if (localServant.requestCount() == 0)
                ((ObjectImpl)localServant.tie)._set_delegate(orb.getDisconnectedDelegate());
        }

        // Setting disconnected and dropping localServant makes every in-flight ServantObjectImpl
        // stale, so servantDisconnected returns true for it and the last decrementRequestCounter
        // swaps in the disconnected delegate.
        disconnected = true;
        localServant = null;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this,"unexport:238");
        }
    }

    /**
     * Are we using a stub created by the client as a callback?
     */
    public boolean isClientCallback() {
        return clientCallback;
    }


    /**
     * Get an IOR for the target of this delegate, built from the given endpoint
     * and the object key of the headless IOR.
     *
     * @param host The host going to marshal this IOR
     * @param port The listener port going to receive this IOR
     * @return An IOR suitable for marshalling, or null if there is no headless IOR
     */
    public IOR getCallbackIOR (String host, int port) {

        IOR ior = null;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"getCallbackIOR:277","host=" + host + ",port=" + port);
        }

        // With no headless IOR this returns null. Only the type id and object key are kept, and
        // the host and port come from the arguments.
        if (headlessIOR != null)
            ior = new com.ibm.rmi.IOR(orb,
                                      headlessIOR.getTypeId(),
                                      host,
                                      port,
                                      // get the ObjectKey from the original IOR
                                      headlessIOR.getProfile().getObjectKeyObject());
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this,"getCallbackIOR:288",ior==null ? null:ior.stringify());  
        }

        return ior;
    }


    /**
     * Save a headless IOR for later use in getting a callback IOR.
     *
     * @param headlessIOR A headless IOR that will be piggy backed on top of remote method calls.
     */
    public void setHeadlessIOR (IOR headlessIOR) {
        // Any IOR already held is cleared so that only the headless one remains.
        if (marshal() != null)
            unmarshal(null);
        
        this.headlessIOR = headlessIOR;
    }


    /**
     * Overriden method to allow us to directly call the servant to get
     * the interface def, rather than making a remote call to the server
     * for the interface def.
     */
    public final org.omg.CORBA.Object get_interface_def (org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"get_interface_def:327",self==null ? null:self.getClass());  
        }

        if (is_local (self))
        {
            // Because the expected type is java.lang.Object, every servant passes the type check,
            // and a proxy is used only under a SecurityManager.
            ServantObject so = (ServantObject) servant_preinvoke (self, "_interface", Object.class);

            if (so == null)
            {
                // local dispatch is not possible
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,this,"get_interface_def:340");  
                }
                // dispatch remotely instead
                return super.get_interface_def (self);
            }
            else
            {
                // local dispatch is possible
                try
                {
                    // The result is cast to GetInterface, so this index must map to that special
                    // method.
                    SpecialMethod method = SpecialMethod.getSpecialMethod (1);

                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L,this,"get_interface_def:351");  
                    }
                    return ((GetInterface)method).execute(so.tie);
                }
                finally
                {
                    // Always paired with the preinvoke above, so the request count and proxy
                    // context are restored even if execute throws.
                    servant_postinvoke (self, so);
                }
            }
        }
        else
        {
            // remote dispatch only possible.
            return super.get_interface_def (self);
        }
    }


    /**
     * Method overriden to allow us to call directly on the servant method rather
     * than making a remote call to the server for the is_a check.
     */
    public final boolean is_a (org.omg.CORBA.Object self, String repId) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"is_a:381",repId,self==null ? null:self.getClass());                                
        }
        // Starts as true so the repository id match below can return it directly.
        boolean isA = true;

        // test the type id and super types first
        if (is_a_byRepid(self, repId)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,this,"is_a:391","true");      
            }
            return isA;
        }

        // a local servant is available
        if (is_local (self))
        {
            ServantObject so = (ServantObject) servant_preinvoke (self, "_is_a", Object.class);
            // local dispatch is not possible
            if (so == null) {
                isA = is_a_byServer (self, repId);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,this,"is_a:405",String.valueOf(isA));              
                }
                return isA;
            }
            else
            {
                // local dispatch is possible
                try
                {
                    // The result is cast to IsA, so this index must map to that special method.
                    SpecialMethod method = SpecialMethod.getSpecialMethod (0);
                    isA = ((IsA)method).execute(so.tie, repId);

                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L,this,"is_a:415",String.valueOf(isA));              
                    }
                    return isA;
                }
                finally
                {
                    servant_postinvoke (self, so);
                }
            }
        }
        else
        {
            // remote dispatch only possible.
           isA = is_a_byServer (self, repId);
           if (ORBRas.isTrcLogging) {
               ORBRas.orbTrcLogger.exit(4100L,this,"is_a:429",String.valueOf(isA));              
           }
           return isA;
        }
    }


    /**
     *    Overriden method to allow us to directly call the servant to check
     *    for existence, rather than making a remote call to the server.
     */
    public final boolean non_existent (org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"non_existent:449",self==null ? null:self.getClass());                      
        }
        //
        // Local dispatch of non_existent catches the system exceptions that
        // signal a missing object and returns the corresponding boolean.
        //
        if (is_local (self)) {
            ServantObject so = null;
            try {
                // Preinvoke sits inside the try, so an OBJECT_NOT_EXIST or OBJ_ADAPTER raised
                // while preparing the call also yields true.
                so = (ServantObject) servant_preinvoke (self, "_non_existent", Object.class);
                // local dispatch is not possible
                if (so == null) {
                    boolean nonExistent = super.non_existent (self);
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L,this,"non_existent:466",String.valueOf(nonExistent));       
                    }
                    return nonExistent;
                } else {
                    // local dispatch is possible
                    try {
                        // The result is cast to NonExistent, so this index must map to that
                        // special method.
                        SpecialMethod method = SpecialMethod.getSpecialMethod (2);
                        boolean nonExistent = ((NonExistent)method).execute(so.tie);
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.exit(4100L,this,"non_existent:479",String.valueOf(nonExistent));       
                        }
                        return nonExistent;
                    } finally {
                        servant_postinvoke (self, so);
                    }
                }
            } catch(SystemException se) {
                // OBJECT_NOT_EXIST means the object does not exist.
                if (se instanceof OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,this,"non_existent:494",se.toString());                                   
                    }
                    return true;
                } else if (se instanceof OBJ_ADAPTER) {
                    // A missing adapter is also treated as a non existent object.
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,this,"non_existent:504",se.toString());                                   
                    }
                    return true;
                } else {
                    // Any other system exception is logged unconditionally and rethrown to the
                    // caller.
                    ORBRas.orbTrcLogger.exception(4104L,this,"non_existent:514",se);                                    
                    throw se;
                }
            }
        } else {
            return super.non_existent (self);
        }
    }


    /**
     * @return true if there is a local servant in play
     */
    public synchronized boolean is_local (org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"is_local:547",self==null? null:self.getClass());                                   
        }
    
        // If disconnected, check if there is a server-side
        // delegate available.  If so, we can continue to use a local
        // servant.
        if (disconnected)
            lookupServant (ior);

        // Both must hold; a null servant from the lookup leaves no local dispatch even though
        // disconnected may have been cleared.
        boolean available = ! disconnected && localServant != null;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this,"is_local:557",String.valueOf(available));                                   
        }
        return available;
    }


    /**
     * Increment the request counter in the servant indicating that
     * something is using it.
     *
     * @return the new count, or -1 if there is no usable local servant
     */
    public final synchronized int incrementRequestCounter()
    {
        // Make sure not to increment a count on a stale servant
        // object or a disconnected delegate.
        if (disconnected || localServant == null)
            return -1;
        else
            return localServant.incrementRequestCounter();
    }


    /**
     * Decrements the request counter for the particular servant object.
     * If this is zero, and the servant object has been disconnected,
     * will tell the ORB to disconnect this object.
     */
    public final synchronized void decrementRequestCounter (ServantObjectImpl servant)
    {
        // The decrement has to stay first in this condition so it runs on every call; the other
        // two tests only matter once the count reaches zero.
        if (servant.decrementRequestCounter() == 0 &&
            servantDisconnected (servant) &&
            servant.tie != null)
        {
            // Replace the servant delegate with a disconnected version.
            ((ObjectImpl) servant.tie)._set_delegate (orb.getDisconnectedDelegate());
        }
    }


    /**
     * Test if a given ServantObjectImpl has been disconnected
     *
     * @param servant The servant object to test
     * @return true if the servant object has been disconnected
     */
    private boolean servantDisconnected (ServantObjectImpl servant)
    {
        // Identity comparison: after setServant installs a new ServantObjectImpl, servant objects
        // taken out before that no longer match and count as disconnected.
        return servant != localServant ||       // Using a stale version of a local servant
                disconnected;                   // Have been disconnected
    }


    /**
     * Lookup the server side representation for a servant given its IOR
     *
     * @param ior   The IOR to look up
     */
    private void lookupServant (IOR ior)
    {
        // Get the ObjectKey for this IOR
        ObjectKey key = ior.getProfile().getObjectKeyObject();

        // Try to get a server subcontract for this key
        ServerSubcontract server = registry.getServerSubcontract (key);

        // found one?, set with the returned servant and server delegate
        if (server != null)
        {
            setServant (server.getServant(key), server);
        }
    }


    /**
     * Overridden servant_preinvoke method
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke (org.omg.CORBA.Object self,
                                                                   String method,
                                                                   Class expectedType)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"servant_preinvoke:655",method, expectedType);                                  
        }
    
        // Check if this call should be handled locally or remotely
        if (! runLocal (self, method)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,this,"servant_preinvoke:665");                                  
            }
            return null;
        }
    
        // Is local dispatch possible?
        ServantObject so = getServantObject();
        if (so == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,this,"servant_preinvoke:679");                                  
            }
            return null;
        }
    
        // To store previous setting of proxy servant invoke, in case
        // of reentrance.
        so.previousProxy = orb.getProxyServantInvoke(); 
    
        LocalRequest localRequest = null;
        InterceptorManager interceptorManager = orb.getInterceptorManager();
    
        // Create LocalRequest object if any local interceptors to deal with.
        if (interceptorManager.haveLocalClientInterceptors() ||
            interceptorManager.haveLocalServerInterceptors())
        {
            // Built only when local interceptors exist; otherwise so.localRequest stays null and
            // postinvoke skips the response interceptors.
            localRequest = new LocalRequest((ORB)orb, locatedIOR, method,
                                            this, self);
            so.localRequest = localRequest;
        }
    
        try
        {
            // Start or continue an interceptor chain.
            if (localRequest != null) {
                // Runs before the server preinvoke, so a ForwardRequest raised here never reaches
                // getLocalServant.
                localRequest.runRequestInterceptors1();
            }
        
            // Get the local servant for this request.
            Object servant = getLocalServant (so, method);
            so.servant = servant;
            so.byProxy = false;
        
            // If we need a proxy servant, set it in the servant object,
            // so that the proxy is the target of the invoke() method,
            // instead of the servant itself.
            Class servantClass = servant.getClass();
        
            if (needProxyServant(self, servantClass, expectedType)) {
                Object proxyServant = createProxyServant(self);
                // The mismatch decides the call path later: invoke() uses the proxy's class
                // loaders when the servant does not implement the expected type.
                boolean typeMismatch = !expectedType.isAssignableFrom(servantClass);
                // With no proxy and no mismatch the servant itself is used, since it already has
                // the expected type.
                if (proxyServant != null) {
                    // Must use a proxy
                    so.servant = proxyServant;
                    so.typeMismatch = typeMismatch;
                    so.byProxy = true;
                } else if (typeMismatch) {
                    // Cannot setup proxy, but we have a type mismatch.
                    // This will not work.
                    throw new BAD_PARAM("Servant is not of the expected type.", 1229124126, CompletionStatus.COMPLETED_NO);
                }
            }

            // Continue with the interceptor chain.
            if (localRequest != null)
                localRequest.runRequestInterceptors2();
        
            // Finally, set the proxy servant invoke in the orb,  if we need it.
            if (so.byProxy || so.previousProxy != null)
                orb.setProxyServantInvoke(so);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,this,"servant_preinvoke:753");                                  
            }
            return so;
        }
        catch (Throwable t)
        {
            // Propagate ThreadDeath without much ado.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;
                
            if (localRequest != null)
                localRequest.setException(t);
        
            // Put application semantics back on track.  Release servant
            // and static context.
            servant_postinvoke (self, so);
        
            // After cleanup, a forward yields null, which sends the caller down the remote path
            // instead of dispatching locally.
            if (t instanceof ForwardRequest) {
                // Redirect operation to the forwarded location...
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,this,"servant_preinvoke:777",t.toString());                                    
                }
                return null;
            }
            else {
                // Logged whether or not trace logging is on.
                ORBRas.orbTrcLogger.trace(4104L,this,"servant_preinvoke:788",t.toString(),t);                                   
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                } else if (t instanceof Error) {
                    throw (Error)t;
                } else {
                    // Checked throwables are wrapped in UNKNOWN with COMPLETED_NO, since the
                    // servant was never invoked.
                    throw new UNKNOWN("Unexpected preinvoke exception while executing operation: " + method + ", class: " + expectedType
                            + ". Caught exception: " + t.getMessage(), 1229127301, CompletionStatus.COMPLETED_NO);
                }
            }
        }
    }

    public void servant_postinvoke (org.omg.CORBA.Object self,
                                    org.omg.CORBA.portable.ServantObject servant)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,this,"servant_postinvoke:831",self==null ? null:self.getClass());                                 
        }
    
        ServantObjectImpl so = (ServantObjectImpl) servant;
    
        // Mirrors the condition in servant_preinvoke, so the context is restored exactly when
        // preinvoke replaced it.
        if (so.byProxy || so.previousProxy != null)
            orb.setProxyServantInvoke(so.previousProxy);
    
        // Release the local servant
        returnLocalServant (so);
    
        if (so.localRequest != null)
        {
            LocalRequest localRequest = (LocalRequest)so.localRequest;
    
            try
            {
                // Runs only after the servant is released, so a forward raised here happens with
                // the request count already decremented.
                localRequest.runResponseInterceptors();
            }
            catch (ForwardRequest ex)
            {
                // runResponseInterceptors() raises ForwardRequest
                // exception if a rebind has occured.
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,this,"servant_postinvoke:855",ex.toString());                             
                }
                // Later calls follow the forwarded location, and lookupServant picks up a local
                // servant for it when its subcontract is registered.
                locatedIOR = orb.objectToIOR(ex.forward);
                lookupServant(locatedIOR);
            }
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,this,"servant_postinvoke:866");                                 
        }
    }

    /**
     * Sets the servant java.lang.Object for the subcontracts use.
     * Will extract both the tie and target if necessary.
     *
     * @param servant the servant
     * @param serverDelegate the server subcontract owning the servant
     */
    public final void setServant (Object servant, ServerSubcontract serverDelegate)
    {
        // A null servant clears the local servant but leaves the disconnected flag and the server
        // delegate, which the postinvoke of a call in progress still needs.
        if (servant != null)
        {
            localServant = new ServantObjectImpl((ORB)orb);
            
            // For a Tie, the tie is its thisObject (the object whose delegate unexport swaps) and
            // the target is the servant. Otherwise both fields hold the same object.
            if (servant instanceof Tie)
            {
                localServant.tie = ((Tie)servant).thisObject();
                localServant.servant = ((Tie)servant).getTarget();
                disconnected = false;
            }
            else
            {
                localServant.tie = servant;
                localServant.servant = servant;
                disconnected = false;
            }
            
            // A server subcontract that is not a ServerDelegate leaves the previous serverDelegate
            // in place.
            if (serverDelegate instanceof ServerDelegate)
                this.serverDelegate = (ServerDelegate)serverDelegate;
        }
        else
        {
            localServant = null;
        }
        
    }

    /**
     * Get the servant the RMI level.  If this is not in a disconnected
     * state then return the servant, otherwise null.
     *
     * @return the servant
     */
    public synchronized Object getCorbaServant () {
        // Returns the tie, not the target, which getTarget returns.
        if (disconnected || localServant == null)
            return null;
        else
            return localServant.tie;
    }

    /**
     * Get the local servant object.
     *
     * @return the servant
     */
    public final ServantObjectImpl getServant() {
        return localServant;
    }


    /**
     * Get the target servant.  If this is not disconnected return
     * the target servant.
     *
     * @return the target's servant
     */
    public Object getTarget() {
        if (disconnected || localServant == null)
            return null;
        else
            return localServant.servant;
    }

    // Checks if a proxy is necessary without raising BAD_PARAM if
    // a proxy cannot be created.
    private boolean needProxyServant(Object self, Class servantClass, Class expectedType) {
        // If the stub is of type ProxyStub, then there is no need to create a proxy servant.
        if (self instanceof ProxyStub) {
            // A ProxyStub never gets a proxy servant, even with a type mismatch or a
            // SecurityManager.
            return false;
        }
        // The servant is not compatible with the expected type.
        if (!expectedType.isAssignableFrom(servantClass)) {
            return true;  
        }
        // With a SecurityManager running, a proxy is always used.
        return System.getSecurityManager() != null;
    }

    // Returns a cached or newly created dynamic proxy for the stub class,
    // or null if one cannot be created.
    private Object createProxyServant(org.omg.CORBA.Object self) {
        Object proxyServant = null;
        // Keyed by the stub's class, not the servant's. Proxies are held weakly, so an entry whose
        // proxy was collected is rebuilt on the next call.
        final Class stubClass = self.getClass();

        // Get a wrapper for the referent of this reference.
        WeakReference wr = (WeakReference)proxyCache.get(stubClass);

        if (wr != null) {
            proxyServant = wr.get();
        }

        // If there is no entry in the cache for the proxy class, then create one.
        if (proxyServant == null) {
            // getInterfaces returns only the interfaces the stub class declares itself, so the
            // proxy implements only those.
            Class[] interfaces = stubClass.getInterfaces();

            // Proxy creation errors, such as interfaces not visible from the stub's class loader,
            // are logged and give null.
            try {

                // Create a new proxy with the interfaces of the stub class.
                // Calls are dispatched to our invoke() method.
                proxyServant = Proxy.newProxyInstance(stubClass.getClassLoader(),
                                                      interfaces,
                                                      this);
                proxyCache.put(stubClass, new WeakReference(proxyServant));
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L,this,"createProxyServant:1005",e);                                   
            }
        }

        if (proxyServant != null && ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L,this,"createProxyServant:1012","Using proxy with interfaces",proxyServant.getClass().getInterfaces());                               
        }

        return proxyServant;
    } 


    /**
     * Can a call be handled locally
     * <p>
     * Care must be taken that, when overriding, local can only be true with respect
     * to request interceptors.
     *
     * @return true if a call can be handled locally (with respect to request interceptors)
     */
    protected boolean runLocal (org.omg.CORBA.Object self, String method)
    {
        return true;
    }


    /**
     * Get the servant object for this invocation.
     * <p>
     * Request counter gets incremented.
     *
     * @return Servant Object for this invocation or <code>null</code> if one cannot be created.
     */
    protected ServantObject getServantObject ()
    {
        // Make sure that local servants are not used when disconnected.
        // This must be done for each request.
        if (incrementRequestCounter() < 0) {
            return null;
        }

        return new ServantObjectImpl((ORB)orb, localServant);
    }


    /**
     * Get a reference to the target for dispatching
     * <p>
     * By default, this runs the preinvoke of the server delegate if there is one.
     *
     * @param so      The servant object for this request
     * @param method  The operation to be executed
     */
    protected Object getLocalServant (ServantObject so, String method)
    {
        // preinvoked records that doPreinvoke ran, so returnLocalServant calls doPostinvoke only
        // for those requests.
        if (serverDelegate != null)
        {
            ((ServantObjectImpl) so).preinvoked = true;
            ((ServantObjectImpl) so).cookie =
                serverDelegate.doPreinvoke(localServant.tie, method);
        }

        return localServant.servant;
    }


    /**
     * Return a reference to local servant after dispatching
     * <p>
     * By default this runs the postinvoke of the server delegate if a
     * preinvoke was done.
     *
     * @see #getServantObject
     */
    protected void returnLocalServant (ServantObject servantObject)
    {
        ServantObjectImpl so = (ServantObjectImpl) servantObject;
        decrementRequestCounter (so.baseServantObject);

        // Passes the cookie from doPreinvoke back; the other arguments are always null here.
        if (so.preinvoked)
            serverDelegate.doPostinvoke(null, null, null, so.cookie, null);
    }


    //
    // Invocation handler for the dynamic proxies used on the client side
    // of a local call. Calls are dispatched directly to the local servant.
    //
    public final Object invoke(Object proxy, Method method, Object args[]) throws Throwable {
        // Get the thread context...
        ServantObject servantObject = orb.getProxyServantInvoke();

        if (ORBRas.isTrcLogging) {
            // The context read here is the one servant_preinvoke set for this thread.
            ORBRas.orbTrcLogger.trace(4112L,this,"invoke:1105",String.valueOf(method),String.valueOf(servantObject.typeMismatch));                               
        }

        // Calls go to the local target this call was preinvoked on, not to so.servant, which
        // holds the proxy itself.
        Object target = ((ServantObjectImpl) servantObject).baseServantObject.servant;

        if (!servantObject.typeMismatch) {
            return ProxyUtil.invokeWithPrivilege(orb, method, args, target);
        } else {
            // The types do not match, so the call has to be made
            // with the class loaders of the proxy.
                return ProxyUtil.invokeWithClassLoaders(orb, method, args, target, proxy);
        }
    }


    public ClientResponse invoke(ClientRequest clientRequest)
        throws RemarshalException
    {
        return super.invoke(clientRequest);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream outputStream) 
        throws ApplicationException, RemarshalException 
    {
        return super.invoke(self, outputStream); 
    }
    
    public OutputStream request (org.omg.CORBA.Object self, String operation,
                                 boolean responseExpected)
    {
        return super.request(self, operation, responseExpected);
    }
    
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation)
    {
        return super.request(self, operation);
    }
    
    public ClientRequest createRequest (org.omg.CORBA.Object self, String operation,
                                        boolean responseExpected)
    {
        return super.createRequest(self, operation, responseExpected);
    }
    
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, org.omg.CORBA.Request clientResponse){
        return super.createRequest(self, operation, responseExpected, clientResponse); 
    }
    
    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        super.setOrb(orb);
    }

    public void unmarshal(IOR ior)
    {
        super.unmarshal(ior);
    }
}
