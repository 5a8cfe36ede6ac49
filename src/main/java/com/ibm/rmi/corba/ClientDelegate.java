/*
 * Gives a remote stub its ORB calls. Requests are built by the ORB's ClientGIOP against
 * locatedIOR, and replies are sorted by status. System exceptions are thrown, user exceptions
 * surface as ApplicationException, and location forwards move locatedIOR and throw
 * RemarshalException so the caller rebuilds and resends. setOrb and unmarshal must run before any
 * request, since orb and both IORs start null. The _is_a, _non_existent and _interface queries go
 * through call.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of a remote object: sends requests through the ORB's ClientGIOP.
 */
public class ClientDelegate extends com.ibm.CORBA.iiop.Delegate {
    protected ORB orb;
    protected IOR ior;
    /** Where requests go: the IOR, or the target of the last location forward. */
    protected IOR locatedIOR;

    public void setOrb(ORB orb) {
        this.orb = orb;
    }

    public IOR marshal() {
        return ior;
    }

    public void unmarshal(IOR ior) {
        this.ior = ior;
        // Setting both fields drops any forward left over from a previous reference.
        this.locatedIOR = ior;
    }

    public Object getCorbaServant() {
        return null;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        // The ClientRequest from createRequest doubles as the stream the stub writes arguments
        // into, and invoke casts it back.
        return (OutputStream) createRequest(self, operation, responseExpected);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
            throws ApplicationException, RemarshalException {
        ClientResponse response = invoke((ClientRequest) out);
        InputStream in = response.getInputStream();
        // The exception's repository id is read first, and the ApplicationException carries it
        // with the reply stream for the stub to read the rest.
        if (response.getReplyStatus() == ClientResponse.USER_EXCEPTION)
            throw new ApplicationException(in.read_string(), response.getInputStream());
        return in;
    }

    /** A system exception is raised again; a location forward moves locatedIOR and raises RemarshalException. */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        // Statuses are tested before the reply is returned, so only normal replies reach callers.
        ClientResponse response = orb.getClientGIOP().invoke(request);
        if (response.getReplyStatus() == ClientResponse.SYSTEM_EXCEPTION)
            throw readSystemException(response.getInputStream());
        if (response.getReplyStatus() == ClientResponse.LOCATION_FORWARD) {
            // The forward body is an IOR. Later requests from createRequest go there, while ior
            // and marshal keep the original reference.
            locatedIOR = new com.ibm.rmi.IOR(orb, response.getInputStream());
            throw new RemarshalException();
        }
        return response;
    }

    private static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        SystemException ex;
        try {
            // The class name is the text between the last '/' and the last ':'. For example,
            // "IDL:omg.org/CORBA/BAD_PARAM:1.0" gives org.omg.CORBA.BAD_PARAM. An id of another
            // shape, or a name with no such class, falls back to UNKNOWN.
            String name = id.substring(id.lastIndexOf('/') + 1, id.lastIndexOf(':'));
            ex = (SystemException) Class.forName("org.omg.CORBA." + name).newInstance();
        } catch (Exception e) {
            ex = new UNKNOWN(id);
        }
        // The minor code and the completion status follow the id, in that order.
        ex.minor = in.read_ulong();
        ex.completed = CompletionStatus.from_int(in.read_ulong());
        return ex;
    }

    /** One-way requests are sent as two-way ones. */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        return orb.getClientGIOP().createRequest(locatedIOR, operation);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected,
                                       Request request) {
        return createRequest(self, operation, responseExpected);
    }

    // DII needs Any and TypeCode, which this ORB does not support.
    public Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                  NamedValue result) {
        throw new NO_IMPLEMENT();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                  NamedValue result, ExceptionList exceptions, ContextList contexts) {
        throw new NO_IMPLEMENT();
    }

    public boolean is_a(org.omg.CORBA.Object self, String repId) {
        // The local test runs first, so a remote _is_a is sent only when it fails.
        return is_a_byRepid(self, repId) || is_a_byServer(self, repId);
    }

    public boolean is_a_byRepid(org.omg.CORBA.Object self, String repId) {
        // && binds tighter than ||, so a match on the IOR's type id needs a non-null ior, while
        // the stub's own _ids are checked either way.
        return ior != null && repId.equals(ior.getTypeId())
                || Arrays.asList(((ObjectImpl) self)._ids()).contains(repId);
    }

    public boolean is_a_byServer(org.omg.CORBA.Object self, String repId) {
        return call(self, "_is_a", repId).read_boolean();
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        try {
            // An OBJECT_NOT_EXIST from the server counts as the answer true instead of
            // propagating.
            return call(self, "_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        return call(self, "_interface", null).read_Object();
    }

    private InputStream call(org.omg.CORBA.Object self, String operation, String arg) {
        while (true) {
            try {
                ClientRequest request = createRequest(self, operation, true);
                if (arg != null)
                    ((OutputStream) request).write_string(arg);
                // A forward throws RemarshalException out of invoke. The loop then builds a new
                // request aimed at the updated locatedIOR and writes the argument again.
                return invoke(request).getInputStream();
            } catch (RemarshalException e) {
                // send again to the forwarded location
            }
        }
    }

    /**
     * Holds no reference count: duplicate hands back the same object and release does nothing.
     */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        try {
            // Two objects are equivalent when identical or when their original IORs are equal. A
            // foreign delegate or a missing IOR ends in a runtime exception, which gives false.
            return self == other || ior.equals(((ClientDelegate) ((ObjectImpl) other)._get_delegate()).ior);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        int h = ior != null ? ior.hashCode() : System.identityHashCode(self);
        // Masking makes the hash unsigned, and the long sum avoids overflow at Integer.MAX_VALUE,
        // so the result stays in 0..maximum. For example, hash -1 with maximum 9 gives 4294967295
        // % 10 = 5.
        return (int) ((h & 0xffffffffL) % ((long) maximum + 1));
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream in) {
    }
}
