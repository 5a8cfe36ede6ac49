/*
 * Runs both directions of GIOP 1.2 over one socket. A reader on a pool thread hands each Reply or
 * LocateReply to the invoke call waiting on its request id, and passes each Request or
 * LocateRequest to a pool thread that calls the RequestHandler and sends the answer. Outgoing
 * calls go through createRequest and then invoke, which registers the id in pending before sending
 * and waits there. close wakes every waiter, so callers fail instead of hanging.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ras.Trace;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.ServiceContextListHelper;

/**
 * One TCP connection for GIOP 1.2: replies go to the callers waiting for them, requests are served on pool threads.
 */
public class Connection implements Closeable {
    /**
     * GIOP message type codes, as found in byte 7 of the header, and LocateReply status values.
     */
    static final int REQUEST = 0, REPLY = 1, LOCATE_REQUEST = 3, LOCATE_REPLY = 4, MESSAGE_ERROR = 6;
    static final int OBJECT_HERE = 1, OBJECT_FORWARD = 2;

    private final ORB orb;
    private final TransportManager manager;
    private final Socket socket;
    private final RequestHandler handler;
    private final String peer;
    /** Request id to its reply message, or to the id itself while the reply is awaited. */
    private final Hashtable pending = new Hashtable();
    private int lastRequestId = 0;

    Connection(ORB orb, TransportManager manager, Socket socket, RequestHandler handler) throws IOException {
        this.orb = orb;
        this.manager = manager;
        this.socket = socket;
        this.handler = handler;
        // Turns off Nagle's algorithm so each small request or reply goes out at once instead of
        // waiting for more data.
        socket.setTcpNoDelay(true);
        peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        orb.getThreadPool().execute(new Runnable() {
            public void run() {
                read();
            }
        });
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Every GIOP header is 12 bytes: the magic, the version, flags at byte 6, the type
                // at byte 7 and the body size at byte 8.
                byte[] head = new byte[12];
                in.readFully(head);
                // The size is read in the byte order named by the flags byte; a size of 2^31 or
                // more reads as negative and is rejected.
                int size = input(head, 8).read_ulong();
                // Only GIOP 1.2 is accepted; anything else gets a MessageError, and the finally
                // block then closes the connection.
                if (!new String(head, 0, 6, "ISO-8859-1").equals("GIOP\1\2") || size < 0) {
                    send(message(MESSAGE_ERROR, 0).getMessage());
                    return;
                }
                // Copies the header into a buffer sized for the whole message, so body offsets
                // stay counted from its start; for example, size 40 gives 52 bytes.
                final byte[] buf = Arrays.copyOf(head, 12 + size);
                in.readFully(buf, 12, size);
                if (orb.CommTraceIsEnabled())
                    Trace.dumpMessage("received", peer, buf, buf.length);
                if (buf[7] == REPLY || buf[7] == LOCATE_REPLY) {
                    Integer id = new Integer(input(buf, 12).read_ulong());
                    synchronized (pending) {
                        // A reply for an id that no invoke is waiting on, such as one whose caller
                        // was interrupted, is dropped.
                        if (pending.containsKey(id)) {
                            pending.put(id, buf);
                            pending.notifyAll();
                        }
                    }
                } else if (buf[7] == REQUEST || buf[7] == LOCATE_REQUEST) {
                    orb.getThreadPool().execute(new Runnable() {
                        // a call in progress until its reply is sent
                        public void run() {
                            ServerDelegate calls = orb.getSubcontractRegistry().getServerDelegate();
                            calls.doPreinvoke(null, null);
                            try {
                                serve(buf);
                            } finally {
                                calls.doPostinvoke(null, null, null, null, null);
                            }
                        }
                    });
                } else {
                    return; // CloseConnection, MessageError, or a type this ORB never sends
                }
            }
        } catch (Exception e) {
            // the connection is closed
        } finally {
            // Any read failure or end of stream ends the loop and closes the connection, which
            // also wakes waiting callers.
            close();
        }
    }

    private CDRInputStream input(byte[] buf, int start) {
        CDRInputStream in = orb.newInputStream(buf, buf.length, start, 2);
        // Bit 0 of the flags byte selects little-endian, as GIOP defines.
        in.setLittleEndian((buf[6] & 1) != 0);
        return in;
    }

    /** @return the body offset: past the service contexts (if any), 8-aligned */
    private static int body(CDRInputStream in, int size, boolean contexts) {
        if (contexts)
            ServiceContextListHelper.read(in);
        // GIOP 1.2 aligns the body to 8 bytes counted from the message start. For example, with
        // size 60 and 33 bytes unread, the 27 consumed round up to 32. min keeps the offset within
        // the message, so 57 consumed gives 60, not 64.
        return Math.min(size, (size - in.available() + 7) / 8 * 8);
    }

    /** Serve a Request or LocateRequest; a malformed one is answered with MessageError. */
    private void serve(byte[] buf) {
        CDRInputStream in = input(buf, 12);
        ServerRequestImpl request = null;
        IIOPOutputStream reply;
        try {
            int requestId = in.read_ulong();
            if (buf[7] == REQUEST)
                in.read_ulong(); // response flags (all requests are answered), reserved
            in.read_short(); // target address KeyAddr, the only kind this ORB sends
            ObjectKey key = new ObjectKey(OctetSeqHelper.read(in));
            if (buf[7] == LOCATE_REQUEST) {
                reply = locateReply(requestId, key);
            } else {
                request = new ServerRequestImpl(this, requestId, key, in.read_string(),
                        input(buf, body(in, buf.length, true)));
                reply = (IIOPOutputStream) handler.process(request);
            }
        } catch (RuntimeException e) {
            // Any failure becomes a system exception. Before a ServerRequestImpl exists there is
            // no request to answer, so a MessageError goes back instead. A non-CORBA exception is
            // reported as UNKNOWN with COMPLETED_MAYBE.
            SystemException ex = e instanceof SystemException ? (SystemException) e
                    : new UNKNOWN(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
            reply = request == null ? message(MESSAGE_ERROR, 0)
                    : (IIOPOutputStream) request.createSystemExceptionResponse(ex);
        }
        send(reply.getMessage());
    }

    private IIOPOutputStream locateReply(int requestId, ObjectKey key) {
        IOR ior = null;
        try {
            ior = handler.locate(key);
        } catch (SystemException e) {
            // unknown object
        }
        // Status is 0 (UNKNOWN_OBJECT) when locate throws or returns null. It is OBJECT_HERE when
        // the returned IOR carries the same key, and OBJECT_FORWARD when the key differs.
        int status = ior == null ? 0 : key.equals(ior.getProfile().getObjectKeyObject()) ? OBJECT_HERE : OBJECT_FORWARD;
        IIOPOutputStream msg = message(LOCATE_REPLY, requestId);
        msg.write_ulong(status);
        if (status == OBJECT_FORWARD) {
            msg.alignBody();
            ((com.ibm.rmi.IOR) ior).write(msg);
        }
        return msg;
    }

    IIOPOutputStream message(int type, int requestId) {
        IIOPOutputStream msg = orb.newOutputStream(this);
        msg.setMessageType(type);
        if (type != MESSAGE_ERROR)
            msg.write_ulong(requestId);
        return msg;
    }

    /** Start a Request, or a LocateRequest when operation is null; the arguments follow. */
    synchronized IIOPOutputStream createRequest(ObjectKey key, String operation) {
        IIOPOutputStream msg = message(operation == null ? LOCATE_REQUEST : REQUEST, ++lastRequestId);
        if (operation != null)
            msg.write_ulong(0x03000000); // response flags 3: a reply is expected
        msg.write_short((short) 0); // target address KeyAddr
        OctetSeqHelper.write(msg, key.getBytes());
        if (operation != null) {
            msg.write_string(operation);
            ServiceContext format = orb.getStreamFormatVersionCtx();
            ServiceContextListHelper.write(msg, new org.omg.IOP.ServiceContext[] {
                    new org.omg.IOP.ServiceContext(format.getId(), format.getData()) });
            msg.alignBody();
        }
        return msg;
    }

    ClientResponse invoke(IIOPOutputStream msg) {
        byte[] bytes = msg.getMessage();
        Integer id = new Integer(input(bytes, 12).read_ulong());
        Object reply = id;
        // The id is registered before sending, so a reply that arrives before this thread starts
        // waiting is kept for it and not dropped.
        pending.put(id, id);
        try {
            send(bytes);
            synchronized (pending) {
                // Waits until the reader replaces the id with the reply bytes or the socket
                // closes; the identity test works because the placeholder is this same Integer.
                while ((reply = pending.get(id)) == id && !socket.isClosed())
                    pending.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The entry is removed in every case, so the table does not grow and a late reply is
            // dropped.
            pending.remove(id);
        }
        // A closed socket or an interrupt leaves no reply, which is reported as COMM_FAILURE with
        // COMPLETED_MAYBE.
        if (!(reply instanceof byte[]))
            throw new COMM_FAILURE("connection to " + peer + " closed", 0, CompletionStatus.COMPLETED_MAYBE);
        final byte[] buf = (byte[]) reply;
        // Reply and LocateReply both carry the request id at offset 12 and the status at 16; only
        // a Reply has service contexts before its body.
        CDRInputStream in = input(buf, 16);
        final int status = in.read_ulong();
        final int body = body(in, buf.length, buf[7] == REPLY);
        return new ClientResponse() {
            public int getReplyStatus() {
                return status;
            }

            public InputStream getInputStream() {
                return input(buf, body);
            }
        };
    }

    private synchronized void send(byte[] bytes) {
        if (orb.CommTraceIsEnabled())
            Trace.dumpMessage("sent", peer, bytes, bytes.length);
        try {
            socket.getOutputStream().write(bytes);
        } catch (IOException e) {
            close(); // a caller waiting for a reply then fails
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        // Unregistering lets the next getConnection to this endpoint open a new socket, and
        // notifyAll wakes each invoke blocked on pending so it sees the closed socket.
        manager.remove(this);
        synchronized (pending) {
            pending.notifyAll();
        }
    }
}
