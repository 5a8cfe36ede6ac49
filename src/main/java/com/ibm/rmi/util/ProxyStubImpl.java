/*
 * Handles every method call on a DynamicStub proxy. invoke answers DynamicStub and Object methods
 * on this stub itself. For a remote-interface method, it calls the servant directly when the stub
 * is local; otherwise it marshals the arguments with write, sends the request and unmarshals the
 * reply with read. Only primitive, String and Remote types cross the wire, and any other type
 * raises MARSHAL.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.rmi.corba.ProxyStub;

import java.lang.reflect.*;
import java.rmi.*;
import java.util.*;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.*;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;

/**
 * The stub a DynamicStub proxy calls through: remote calls marshal primitive, String and Remote arguments;
 * local calls go straight to the servant.
 */
final class ProxyStubImpl extends Stub implements ProxyStub, InvocationHandler {
    // the primitive types and the CDR types of their write_/read_ methods
    private static final List PRIMITIVES = Arrays.asList("boolean char byte short int long float double".split(" "));
    /**
     * Index-aligned with PRIMITIVES: int maps to write_long/read_long, long to longlong, char to
     * wchar and byte to octet.
     */
    private static final String[] CDR_TYPES = "boolean wchar octet short long longlong float double".split(" ");

    private final String[] ids;

    ProxyStubImpl(String[] ids) {
        this.ids = ids;
    }

    public String[] _ids() {
        return ids;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Any DynamicStub method returns this Stub; Utility.corbaStub relies on that to unwrap the
        // proxy.
        if (method.getDeclaringClass() == DynamicStub.class)
            return this;
        // equals, hashCode and toString are answered by this stub rather than sent to the remote
        // object.
        if (method.getDeclaringClass() == Object.class)
            return method.invoke(this, args);
        // The loop repeats the call when preinvoke gives no servant or when the request must be
        // remarshalled.
        while (true) {
            if (Util.isLocal(this)) {
                // The finally block pairs every successful preinvoke with a postinvoke.
                ServantObject so = _servant_preinvoke(method.getName(), method.getDeclaringClass());
                if (so == null)
                    continue;
                try {
                    return ProxyUtil.invokeWithPrivilege(_orb(), method, args, so.servant);
                } catch (Throwable t) {
                    // Errors and CORBA system exceptions become RMI exceptions through
                    // wrapException, while the servant's own exceptions pass through unchanged.
                    throw t instanceof Error || t instanceof SystemException ? Util.wrapException(t) : t;
                } finally {
                    _servant_postinvoke(so);
                }
            }
            InputStream in = null;
            try {
                OutputStream out = _request(method.getName(), true);
                Class[] types = method.getParameterTypes();
                // Each argument is written by its declared parameter type, not by its runtime
                // class.
                for (int i = 0; i < types.length; i++)
                    write(out, types[i], args[i]);
                in = _invoke(out);
                return read(in, method.getReturnType());
            } catch (ApplicationException e) {
                // A user exception from the server is not unmarshalled; only its repository id
                // survives, inside an UnexpectedException.
                throw new UnexpectedException(e.getId());
            } catch (RemarshalException e) {
                // send again
            } catch (SystemException e) {
                // Any other system exception ends the call as a RemoteException, or as
                // NoSuchObjectException for OBJECT_NOT_EXIST.
                throw Util.mapSystemException(e);
            } finally {
                // Runs on every path; in is still null when the call failed before a reply
                // arrived, including on the remarshal retry.
                _releaseReply(in);
            }
        }
    }

    private static void write(OutputStream out, Class type, Object value) throws Throwable {
        int i = PRIMITIVES.indexOf(type.getName());
        if (i >= 0) {
            // Found by reflection, so an int argument calls write_long(int); Method.invoke unboxes
            // the value.
            Method write = OutputStream.class.getMethod("write_" + CDR_TYPES[i], new Class[] { type });
            ProxyUtil.invokeWithPrivilege(null, write, new Object[] { value }, out);
        } else if (type == String.class)
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((String) value, String.class);
        else if (Remote.class.isAssignableFrom(type))
            Util.writeRemoteObject(out, value);
        else
            throw new MARSHAL("cannot marshal " + type.getName());
    }

    private static Object read(InputStream in, Class type) throws Throwable {
        int i = PRIMITIVES.indexOf(type.getName());
        if (i >= 0) {
            Method read = InputStream.class.getMethod("read_" + CDR_TYPES[i], (Class[]) null);
            return ProxyUtil.invokeWithPrivilege(null, read, null, in);
        }
        // void is not in PRIMITIVES, so a void method reaches this check after a reply and returns
        // null.
        if (type == void.class)
            return null;
        if (type == String.class)
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(String.class);
        if (Remote.class.isAssignableFrom(type))
            return PortableRemoteObject.narrow(in.read_Object(), type);
        throw new MARSHAL("cannot unmarshal " + type.getName());
    }
}
