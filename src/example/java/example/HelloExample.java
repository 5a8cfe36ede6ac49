/*
 * Runs an RMI-IIOP round trip inside one process. It creates two ORBs with the same settings and
 * exports a HelloImpl. Its tie is connected to the server ORB and turned into a stringified
 * reference. The client ORB resolves that string to a Hello stub for a remote call, and the server
 * ORB resolves the same string for a co-located call. Everything is then unexported and destroyed.
 */
package example;

import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/**
 * Starts a server ORB and a client ORB, exports a HelloImpl through javax.rmi.PortableRemoteObject, hands its
 * stringified reference to the client, and calls it remotely and co-located.
 */
public class HelloExample {
    public static void main(String[] args) throws Exception {
        // These properties pick the delegate classes behind javax.rmi; they must be set before
        // PortableRemoteObject is first used, because it reads them when it loads.
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.ibm.rmi.javax.rmi.PortableRemoteObject");
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.ibm.rmi.javax.rmi.CORBA.Util");
        System.setProperty("javax.rmi.CORBA.StubClass", "com.ibm.rmi.javax.rmi.CORBA.StubDelegateImpl");
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        ORB server = ORB.init(args, props);
        ORB client = ORB.init(args, props);

        HelloImpl impl = new HelloImpl();
        PortableRemoteObject.exportObject(impl);
        // The tie's orb(ORB) calls connect on the server ORB, so the object has a reference there
        // before object_to_string is called.
        javax.rmi.CORBA.Util.getTie(impl).orb(server);
        String ior = server.object_to_string(javax.rmi.CORBA.Util.getTie(impl).thisObject());
        System.out.println("Exported " + ior);

        Hello remote = (Hello) PortableRemoteObject.narrow(client.string_to_object(ior), Hello.class);
        System.out.println("Remote call: " + remote.greet("client"));

        // The same string resolved in the server ORB refers to an object that ORB itself serves,
        // so this call takes the co-located path.
        Hello local = (Hello) PortableRemoteObject.narrow(server.string_to_object(ior), Hello.class);
        System.out.println("Co-located call: " + local.greet("server"));

        PortableRemoteObject.unexportObject(impl);
        // The ORBs are destroyed only after the object is unexported, client first.
        client.destroy();
        server.destroy();
    }
}
