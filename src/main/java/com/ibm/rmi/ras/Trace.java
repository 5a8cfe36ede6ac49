package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;

/**
 * Communication trace: dumps every GIOP message sent or received to the trace output in hex.
 */
public class Trace {
    /** When true a message is dumped in lines of 16 bytes, otherwise on one line. */
    public static boolean split = false;

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Write one GIOP message to the trace output.
     *
     * @param direction "sent" or "received"
     * @param peer      the remote endpoint
     * @param buf       the message bytes
     * @param len       the message length
     */
    public static void dumpMessage(String direction, String peer, byte[] buf, int len) {
        StringBuffer text = new StringBuffer("GIOP message ").append(direction).append(' ').append(peer)
                .append(" length ").append(len).append(':');
        for (int i = 0; i < len; i++) {
            if (split && i % 16 == 0)
                text.append(System.getProperty("line.separator")).append(hex4(i)).append(':');
            text.append(' ').append(HEX[(buf[i] >> 4) & 0xf]).append(HEX[buf[i] & 0xf]);
        }
        ORBRas.getOutput().println(text);
    }

    private static String hex4(int offset) {
        String hex = Integer.toHexString(offset);
        return "0000".substring(hex.length()) + hex;
    }
}
