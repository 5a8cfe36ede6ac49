/*
 * Collects portable interceptors at ORB start-up. runORBInitializers instantiates the initializer
 * classes named by property keys, then hands them an ORBInitInfo, which adds interceptors to the
 * client and server lists held here. LocalRequest reads those lists directly, and getInterceptors
 * joins them with the client interceptors first.
 */
package com.ibm.rmi.pi;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Holds the portable interceptors registered by the ORB's initializers.
 */
public class InterceptorManager {
    /**
     * A property key made of this prefix followed by a class name names an initializer; the
     * property's value is not used.
     */
    private static final String PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    final com.ibm.rmi.corba.ORB orb;

    final Vector clientInterceptors = new Vector();
    final Vector serverInterceptors = new Vector();

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public void runORBInitializers(String[] args, Properties props) {
        Vector initializers = new Vector();
        // Properties enumerates its keys in no specified order, so initializers are created and
        // run in no fixed order.
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = String.valueOf(e.nextElement());
            if (key.startsWith(PREFIX)) {
                try {
                    // A class that fails to load or instantiate is skipped without any error.
                    initializers.add(Class.forName(key.substring(PREFIX.length()), true,
                            Thread.currentThread().getContextClassLoader()).newInstance());
                } catch (Exception ex) {
                    // ignored, as the spec says
                }
            }
        }
        ORBInitInfo info = new ORBInitInfo(this, args);
        // Every pre_init runs before any post_init, so each post_init sees what all the
        // initializers registered during pre_init.
        for (int i = 0; i < initializers.size(); i++)
            ((ORBInitializer) initializers.get(i)).pre_init(info);
        for (int i = 0; i < initializers.size(); i++)
            ((ORBInitializer) initializers.get(i)).post_init(info);
    }

    public Interceptor[] getInterceptors() {
        Vector all = new Vector(clientInterceptors);
        all.addAll(serverInterceptors);
        return (Interceptor[]) all.toArray(new Interceptor[0]);
    }

    public boolean haveLocalClientInterceptors() {
        return !clientInterceptors.isEmpty();
    }

    public boolean haveLocalServerInterceptors() {
        return !serverInterceptors.isEmpty();
    }
}
