package com.ibm.rmi.pi;

import java.util.Properties;

import org.omg.PortableInterceptor.Interceptor;

/**
 * Holds the portable interceptors registered by the ORB's initializers.
 */
public class InterceptorManager {
    protected final com.ibm.rmi.corba.ORB orb;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Run the ORBInitializers named by org.omg.PortableInterceptor.ORBInitializerClass.<class> properties. */
    public void runORBInitializers(String[] args, Properties props) {
    }

    public Interceptor[] getInterceptors() {
        return new Interceptor[0];
    }

    public boolean haveLocalClientInterceptors() {
        return false;
    }

    public boolean haveLocalServerInterceptors() {
        return false;
    }
}
