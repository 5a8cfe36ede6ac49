package com.ibm.CORBA.iiop;

import java.util.Vector;

/**
 * Runs the ORB's worker threads (listeners, connection readers, request dispatch) as daemon threads in the ORB's
 * thread group.
 */
public class ThreadPool {
    private final ThreadGroup group;
    private final String name;
    private final Vector threads = new Vector();
    private boolean closed = false;

    public ThreadPool(ThreadGroup group, String name) {
        this.group = group;
        this.name = name;
    }

    /**
     * Run a task on a thread of the pool.
     *
     * @throws org.omg.CORBA.BAD_INV_ORDER after cleanup()
     */
    public synchronized void execute(final Runnable task) {
        if (closed)
            throw new org.omg.CORBA.BAD_INV_ORDER("thread pool is closed");
        Thread thread = new Thread(group, new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    threads.remove(Thread.currentThread());
                }
            }
        }, name + ":" + threads.size());
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    /**
     * Stop the pool: interrupt its threads and wait briefly for each to end.
     */
    public void cleanup() {
        Object[] running;
        synchronized (this) {
            closed = true;
            running = threads.toArray();
        }
        for (int i = 0; i < running.length; i++) {
            Thread thread = (Thread) running[i];
            if (thread == Thread.currentThread())
                continue;
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
