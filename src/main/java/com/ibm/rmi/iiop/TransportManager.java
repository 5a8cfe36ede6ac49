/*
 * Keeps every listener and connection of an ORB in one table so that shutdown can close them all.
 * Listeners run an accept loop on a pool thread and register each accepted Connection.
 * getConnection reuses or opens one client Connection per host:port. Connections call remove when
 * they close, which frees the endpoint for a fresh connection on the next getConnection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.rmi.RequestHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.TRANSIENT;

/**
 * Owns the TCP listeners and connections of an ORB.
 */
public class TransportManager implements ORBForTransports {
    protected final ORB orb;
    private final RequestHandler handler;
    /** "host:port" to the client connection to it; listeners and accepted connections map to themselves. */
    private final Hashtable open = new Hashtable();
    private int listenerPort = -1;

    public TransportManager(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.handler = handler;
    }

    /** The first port listened on for the ORB is its listener port. */
    public synchronized int createListener(int port) {
        int p = createListener(port, handler);
        if (listenerPort < 0)
            listenerPort = p;
        return p;
    }

    public int createListener(int port, final RequestHandler requestHandler) {
        final ServerSocket server;
        try {
            // Binds to the ORB's server host name with the ORB's socket queue depth as the
            // backlog; port 0 picks a free port, which the method returns.
            server = new ServerSocket(port, orb.getSocketQueueDepth(), InetAddress.getByName(orb.getORBServerHost()));
        } catch (IOException e) {
            throw new COMM_FAILURE("cannot listen on port " + port + ": " + e);
        }
        open.put(server, server);
        orb.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        Connection connection = new Connection(orb, TransportManager.this, socket, requestHandler);
                        open.put(connection, connection);
                    }
                } catch (Exception e) {
                    // accept fails once the server socket is closed, for example by shutdown,
                    // which ends the loop and drops the listener from the table.
                    open.remove(server);
                }
            }
        });
        return server.getLocalPort();
    }

    public int getListenerPort() {
        return listenerPort;
    }

    /**
     * Synchronized so two callers for the same endpoint cannot both open a socket; a refused
     * connection or an unreachable host becomes TRANSIENT.
     */
    public synchronized Connection getConnection(String host, int port) {
        String endpoint = host + ":" + port;
        Connection connection = (Connection) open.get(endpoint);
        if (connection == null) {
            try {
                connection = new Connection(orb, this, new Socket(host, port), handler);
            } catch (IOException e) {
                throw new TRANSIENT("cannot connect to " + endpoint + ": " + e);
            }
            open.put(endpoint, connection);
        }
        return connection;
    }

    void remove(Connection connection) {
        // Removes by value, because a client connection is keyed by its endpoint string while
        // accepted ones are keyed by themselves.
        open.values().remove(connection);
    }

    public void shutdown() {
        listenerPort = -1;
        Object[] all = open.values().toArray();
        for (int i = 0; i < all.length; i++) {
            try {
                ((Closeable) all[i]).close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
