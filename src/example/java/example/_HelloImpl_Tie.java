/*
 * Server-side skeleton that connects a Hello target to an ORB and decodes incoming calls for it.
 * The ORB hands each request to _invoke with the operation name. _invoke reads the String argument
 * as a value, calls the target and writes the result into the stream from the response handler.
 * setTarget must run before any call, and orb(ORB) must run before _orb(), deactivate() or orb()
 * can work.
 */
package example;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/** The IIOP tie of HelloImpl, as an RMI-IIOP compiler would write it. */
public class _HelloImpl_Tie extends org.omg.CORBA_2_3.portable.ObjectImpl implements Tie {
    /**
     * Its one repository id; the ORB reports it as the object's type id.
     */
    private static final String[] IDS = { "RMI:example.Hello:0000000000000000" };
    private Hello target;

    public String[] _ids() {
        // A clone is returned, so callers cannot change the shared array.
        return (String[]) IDS.clone();
    }

    public void setTarget(Remote target) {
        this.target = (Hello) target;
    }

    public Remote getTarget() {
        return target;
    }

    public org.omg.CORBA.Object thisObject() {
        return this;
    }

    public void deactivate() {
        _orb().disconnect(this);
    }

    public ORB orb() {
        return _orb();
    }

    public void orb(ORB orb) {
        // Connecting registers the tie with that ORB; after this, _orb() and deactivate() refer to
        // the same ORB.
        orb.connect(this);
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler reply) {
        // greet is the only operation; any other name is refused before the stream is read.
        if (!method.equals("greet"))
            throw new BAD_OPERATION(method);
        String name = (String) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(String.class);
        String result;
        try {
            result = target.greet(name);
        } catch (RemoteException e) {
            // A RemoteException from the target goes back to the client as a CORBA
            // UnknownException.
            throw new UnknownException(e);
        }
        OutputStream out = reply.createReply();
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(result, String.class);
        return out;
    }
}
