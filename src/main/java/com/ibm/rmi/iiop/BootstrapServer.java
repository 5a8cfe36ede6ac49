/*
 * Answers bootstrap requests on a listener of its own. The constructor opens a TCP listener on the
 * configured initial port, with itself as the handler. process replies to "get" with the ORB's
 * initial reference of that name and to "list" with all the names. locate gives an IOR for that
 * listener's host and port. Both entry points reject any object key but the fixed one with
 * OBJECT_NOT_EXIST.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.RequestHandler;

import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.OutputStream;

/**
 * Serves an ORB's initial references on ORBInitialPort: key "INIT", operations "get" (by name) and "list".
 */
public class BootstrapServer implements RequestHandler {
    private static final ObjectKey KEY = new ObjectKey("INIT".getBytes());

    private final ORB orb;
    private final int serveNonExistant;
    private final int port;

    public BootstrapServer(ORB orb, Properties props) {
        this(orb, 0, props);
    }

    /** serveNonExistant non-zero: an unknown name gets a nil reference, not OBJECT_NOT_EXIST. */
    public BootstrapServer(ORB orb, int serveNonExistant, Properties props) {
        this.orb = orb;
        this.serveNonExistant = serveNonExistant;
        // Defaults to 2809 when the property is unset; surrounding spaces are trimmed, but a
        // non-numeric value throws NumberFormatException from the constructor.
        String initialPort = props.getProperty("org.omg.CORBA.ORBInitialPort", "2809");
        // The port actually bound is kept because locate builds IORs from it; if the property is
        // 0, that is the listener's ephemeral port.
        port = orb.getTransportManager().createListener(Integer.parseInt(initialPort.trim()), this);
    }

    public ServerResponse process(ServerRequest request) {
        String operation = request.getOperationName();
        if (!KEY.equals(request.getObjectKeyObject()))
            throw new OBJECT_NOT_EXIST();
        OutputStream out = request.createReply();
        if (operation.equals("get")) {
            String name = request.getInputStream().read_string();
            org.omg.CORBA.Object obj = orb.getInitialReference(name);
            if (obj == null && serveNonExistant == 0)
                throw new OBJECT_NOT_EXIST(name);
            out.write_Object(obj);
        } else if (operation.equals("list")) {
            StringSeqHelper.write(out, orb.listInitialReferences());
        } else {
            throw new BAD_OPERATION(operation);
        }
        return (ServerResponse) out;
    }

    public IOR locate(ObjectKey key) {
        if (!KEY.equals(key))
            throw new OBJECT_NOT_EXIST();
        return new com.ibm.rmi.IOR(orb, "", orb.getORBServerHost(), port, key);
    }
}
