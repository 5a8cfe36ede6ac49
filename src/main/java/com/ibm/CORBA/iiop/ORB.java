/*
 * The ORB class named by org.omg.CORBA.ORBClass. It adds a listener port that is created on first
 * request. The dynamic invocation, TypeCode and Any factories fail at once with the NO_IMPLEMENT
 * built by unsupported().
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.TransportManager;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;

/**
 * The ORB that applications create with org.omg.CORBA.ORB.init and
 * org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB.
 * <p>
 * The dynamic invocation interface, TypeCodes and Anys are not supported: those members raise NO_IMPLEMENT.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    /** @return the port of the ORB's listener; the listener is created on com.ibm.CORBA.ListenerPort on first use */
    public synchronized int getServerPort() {
        // The method is synchronized, so two threads cannot both see no listener and create one
        // each.
        TransportManager transportManager = getTransportManager();
        // A negative port means no listener exists yet.
        if (transportManager.getListenerPort() < 0)
            createListener(getListenerPort());
        // The port is read back from the transport manager after creation, not taken from the
        // configured value.
        return transportManager.getListenerPort();
    }

    /**
     * It returns the exception instead of throwing it, so each caller can write throw
     * unsupported(), which the compiler accepts for methods with a return type.
     */
    private static NO_IMPLEMENT unsupported() {
        return new NO_IMPLEMENT("not supported by this ORB");
    }

    /**
     * Every factory from here on throws at once and changes no ORB state.
     */
    public NVList create_list(int count) { throw unsupported(); }
    public NamedValue create_named_value(String s, Any any, int flags) { throw unsupported(); }
    public ExceptionList create_exception_list() { throw unsupported(); }
    public ContextList create_context_list() { throw unsupported(); }
    public Context get_default_context() { throw unsupported(); }
    public Environment create_environment() { throw unsupported(); }
    public void send_multiple_requests_oneway(Request[] req) { throw unsupported(); }
    public void send_multiple_requests_deferred(Request[] req) { throw unsupported(); }
    public boolean poll_next_response() { throw unsupported(); }
    public Request get_next_response() { throw unsupported(); }
    public TypeCode get_primitive_tc(TCKind tcKind) { throw unsupported(); }
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw unsupported(); }
    public TypeCode create_union_tc(String id, String name, TypeCode discriminator, UnionMember[] members) { throw unsupported(); }
    public TypeCode create_enum_tc(String id, String name, String[] members) { throw unsupported(); }
    public TypeCode create_alias_tc(String id, String name, TypeCode original) { throw unsupported(); }
    public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw unsupported(); }
    public TypeCode create_interface_tc(String id, String name) { throw unsupported(); }
    public TypeCode create_string_tc(int bound) { throw unsupported(); }
    public TypeCode create_wstring_tc(int bound) { throw unsupported(); }
    public TypeCode create_sequence_tc(int bound, TypeCode element) { throw unsupported(); }
    public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw unsupported(); }
    public TypeCode create_array_tc(int length, TypeCode element) { throw unsupported(); }
    public Any create_any() { throw unsupported(); }
}
