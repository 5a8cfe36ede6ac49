package com.ibm.CORBA.ras;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Trace logging of the ORB.  The static flag tells whether trace logging is on; callers test it before
 * building a trace line.  The logger writes every line it is given to the trace output: the file named by
 * com.ibm.CORBA.Debug.Output, or System.err.
 */
public class ORBRas {
    /** True when com.ibm.CORBA.Debug is "true". */
    public static boolean isTrcLogging = false;

    /** The ORB's trace logger. */
    public static final ORBRas orbTrcLogger = new ORBRas();

    private static PrintStream out = null;

    /**
     * Apply the trace properties of an ORB.
     *
     * @param debug  the value of com.ibm.CORBA.Debug, or null
     * @param output the value of com.ibm.CORBA.Debug.Output, or null for System.err
     */
    public static synchronized void configure(String debug, String output) {
        if (debug != null && debug.equalsIgnoreCase("true"))
            isTrcLogging = true;
        if (output != null) {
            try {
                out = new PrintStream(new FileOutputStream(output, true), true);
            } catch (IOException e) {
                System.err.println("Trace output " + output + " cannot be opened: " + e);
            }
        }
    }

    /** The stream trace lines go to. */
    public static synchronized PrintStream getOutput() { return out != null ? out : System.err; }
    public void entry(long type, Object obj, String method) { log(type, obj, method, "Entry", null); }
    public void entry(long type, Object obj, String method, Object value) { log(type, obj, method, "Entry", new Object[] { value }); }
    public void entry(long type, Object obj, String method, Object value1, Object value2) { log(type, obj, method, "Entry", new Object[] { value1, value2 }); }
    public void exit(long type, Object obj, String method) { log(type, obj, method, "Exit", null); }
    public void exit(long type, Object obj, String method, Object value) { log(type, obj, method, "Exit", new Object[] { value }); }
    public void trace(long type, Object obj, String method, String text) { log(type, obj, method, text, null); }
    public void trace(long type, Object obj, String method, String text, Object value) { log(type, obj, method, text, new Object[] { value }); }
    public void exception(long type, Object obj, String method, Throwable ex) { log(type, obj, method, "Exception", new Object[] { ex }); }

    private void log(long type, Object obj, String method, String text, Object[] values) {
        StringBuffer line = new StringBuffer();
        line.append(System.currentTimeMillis()).append(' ').append(Thread.currentThread().getName()).append(' ');
        line.append(obj instanceof String ? (String) obj : obj == null ? "null" : obj.getClass().getName());
        line.append('.').append(method).append(' ').append(text);
        if (values != null) {
            for (int i = 0; i < values.length; i++)
                line.append(' ').append(format(values[i]));
        }
        getOutput().println(line);
    }

    private static String format(Object value) {
        if (!(value instanceof Object[]))
            return String.valueOf(value);
        Object[] array = (Object[]) value;
        StringBuffer text = new StringBuffer("[");
        for (int i = 0; i < array.length; i++)
            text.append(i == 0 ? "" : ", ").append(array[i]);
        return text.append(']').toString();
    }
}
