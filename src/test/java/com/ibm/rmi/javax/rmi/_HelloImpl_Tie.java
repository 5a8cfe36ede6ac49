/*
 * Server-side tie that takes IIOP requests for a HelloImpl target and dispatches them by operation
 * name. The ORB calls _invoke with the request stream. Arguments are read from it in order, the
 * target method runs, and its result is written to the reply from the ResponseHandler. setTarget
 * must be called before any request, and orb(ORB) connects the tie so the ORB routes calls to it.
 */
package com.ibm.rmi.javax.rmi;

import java.rmi.Remote;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.*;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;

public class _HelloImpl_Tie extends ObjectImpl implements Tie {
    private HelloImpl target;

    public String[] _ids() {
        return new String[] { "RMI:com.ibm.rmi.javax.rmi.Hello:0000000000000000" };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        OutputStream out = rh.createReply();
        // Java evaluates the two read_long calls left to right, so the first value on the wire
        // becomes the first argument of add.
        if (op.equals("add"))
            out.write_long(target.add(in.read_long(), in.read_long()));
        else if (op.equals("greet"))
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(
                target.greet((String) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value()));
        else
            Util.writeRemoteObject(out, target.self((Hello) PortableRemoteObject.narrow(in.read_Object(), Hello.class)));
        return out;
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
        orb.connect(this);
    }

    public void setTarget(Remote target) {
        // The cast means a Remote that is not a HelloImpl throws ClassCastException.
        this.target = (HelloImpl) target;
    }

    public Remote getTarget() {
        return target;
    }
}
