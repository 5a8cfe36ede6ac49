/*
 * Tests the life cycle of the ORB: startup effects, run and shutdown, destroy, container vetoes,
 * initial references and trace flags. Each test builds its ORBs from props(), which sets the ORB
 * class, a loopback host and an initial port, and then applies caller overrides. States are
 * compared as the integers getState returns: after init, after shutdown and after destroy. Each
 * ORB is destroyed at the end of its test, except in the test where the container refuses destroy.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Trace;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;

public class ORBLifecycleTest {
    /**
     * pairs alternates key and value and needs an even count, or the loop reads past the end;
     * these entries overwrite the defaults set above.
     */
    static Properties props(String... pairs) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        props.put("org.omg.CORBA.ORBInitialPort", "1");
        for (int i = 0; i < pairs.length; i += 2)
            props.put(pairs[i], pairs[i + 1]);
        return props;
    }

    static ORB init(String[] args, Properties props) {
        return (ORB) org.omg.CORBA.ORB.init(args, props);
    }

    /** A container that refuses both shutdown and destroy. */
    static class Refusing implements J2EEContainerPlugin {
        public void checkShutdown() { throw new NO_PERMISSION(); }
        public void checkDestroy() { throw new NO_PERMISSION(); }
    }

    /** An ORB subclass that registers a current creator, as ORB services do. */
    public static class CurrentORB extends com.ibm.CORBA.iiop.ORB {
        /**
         * Registering in the constructor makes TestCurrent resolvable and listed as an initial
         * service.
         */
        public CurrentORB() {
            registerCurrentCreator("TestCurrent", new CurrentCreator() {
                public org.omg.CORBA.Current create_current() { return new TestCurrent(); }
            });
        }
    }

    static class TestCurrent extends org.omg.CORBA.LocalObject implements org.omg.CORBA.Current {
    }

    @Test
    public void startRenamesThreadTakesServerIdAndTraces() throws Exception {
        // A one-slot array lets the anonymous thread hand the ORB back to the test.
        final ORB[] orb = new ORB[1];
        final File log = File.createTempFile("orbtrace", ".log");
        // Init runs on a thread named main, and the later assert expects init to replace that name
        // with one built from orbLoadTime and the instance number.
        Thread starter = new Thread("main") {
            public void run() {
                // Wrapping the properties as defaults makes them visible only through getProperty,
                // so the ORB must read them that way.
                orb[0] = init(null, new Properties(props("com.ibm.CORBA.ServerId", "7", "com.ibm.CORBA.Debug", "true",
                        "com.ibm.CORBA.Debug.Output", log.getPath())));
            }
        };
        starter.start();
        starter.join();
        assertTrue(orb[0] instanceof com.ibm.CORBA.iiop.ORB);
        assertEquals("P=" + ORB.orbLoadTime + ":O=" + orb[0].thisInstanceNumber + ":CT", starter.getName());
        assertEquals(7, orb[0].getTransientServerId());
        assertEquals(2, orb[0].getState());
        try {
            orb[0].resolve_initial_references("Unknown");
            fail();
        } catch (InvalidName expected) {
        }
        // With Debug on, the failed lookup is traced to the output file.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("resolve_initial_references"));
        orb[0].destroy();

        ORB transientOrb = init(null, props("com.ibm.CORBA.ServerId", "-5"));
        // A negative ServerId is not used, and the ORB falls back to its own transientServerId.
        assertEquals(transientOrb.transientServerId, transientOrb.getTransientServerId());
        transientOrb.destroy();
    }

    @Test
    public void shutdownReleasesEveryRunWaiter() throws Exception {
        final ORB orb = init(null, props());
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread() {
                public void run() { orb.run(); }
            };
            waiters[i].start();
        }
        // Waiting until both threads are parked in run means shutdown is tested against threads
        // that are actually waiting.
        for (int i = 0; i < waiters.length; i++)
            while (waiters[i].getState() != Thread.State.WAITING)
                Thread.sleep(10);
        // Shutdown without waiting for completion still has to wake every run() caller.
        orb.shutdown(false);
        for (int i = 0; i < waiters.length; i++) {
            // The join is bounded so a waiter left blocked fails the assert instead of hanging the
            // test.
            waiters[i].join(5000);
            assertFalse(waiters[i].isAlive());
        }
        assertEquals(4, orb.getState());
        orb.destroy();
        assertEquals(5, orb.getState());
        try {
            // After destroy, the ORB rejects even string parsing with OBJECT_NOT_EXIST.
            orb.string_to_object("IOR:00");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
    }

    @Test
    public void containerPluginRefusesShutdownAndDestroy() {
        Properties props = props();
        // The plugin is passed as an object value, not a class name, since Properties.put accepts
        // any Object.
        props.put("com.ibm.CORBA.J2EEContainerPlugin", new Refusing());
        ORB orb = init(null, props);
        try {
            orb.shutdown(true);
            fail();
        } catch (NO_PERMISSION expected) {
        }
        try {
            orb.destroy();
            fail();
        } catch (NO_PERMISSION expected) {
        }
        // Both refused calls leave the ORB in the same state it had after init.
        assertEquals(2, orb.getState());
    }

    @Test
    public void initialReferencesFromArgumentsAndCurrentCreators() throws Exception {
        // Only used to build a stringified IOR for the -ORBInitRef argument.
        ORB maker = init(null, props());
        String ior = new com.ibm.rmi.IOR(maker, "IDL:Test:1.0", "127.0.0.1", 9,
                new ObjectKey(new byte[] { 1, 2 })).stringify();
        // This ORBClass entry overwrites the default from props(), so the ORB built here is a
        // CurrentORB.
        ORB orb = init(new String[] { "-ORBInitRef", "Service=" + ior },
                props("org.omg.CORBA.ORBClass", CurrentORB.class.getName()));
        assertEquals(ior, orb.object_to_string(orb.resolve_initial_references("Service")));
        assertTrue(orb.resolve_initial_references("TestCurrent") instanceof TestCurrent);
        // The list holds both the argument reference and the registered current.
        assertTrue(Arrays.asList(orb.list_initial_services()).containsAll(Arrays.asList("Service", "TestCurrent")));
        try {
            orb.resolve_initial_references("Unknown");
            fail();
        } catch (InvalidName expected) {
        }
        orb.destroy();
        maker.destroy();
    }

    @Test
    public void traceFlagsAsTheOrbReadsThem() {
        ORB plain = init(null, props());
        assertFalse(plain.CommTraceIsEnabled());
        assertFalse(plain.isShortExceptionDetails());
        assertFalse(Trace.split);
        // CommTrace is given as TRUE, while Split and ShortExceptionDetails are given as false.
        ORB traced = init(null, props("com.ibm.CORBA.CommTrace", "TRUE", "com.ibm.CORBA.CommTraceSplit", "false",
                "com.ibm.CORBA.ShortExceptionDetails", "false"));
        assertTrue(traced.CommTraceIsEnabled());
        // Split still turns on even though it was set to false; Trace.split is static, so plain is
        // checked before traced is created.
        assertTrue(Trace.split);
        // The flag is on even though the property says false.
        assertTrue(traced.isShortExceptionDetails());
        plain.destroy();
        traced.destroy();
    }
}
