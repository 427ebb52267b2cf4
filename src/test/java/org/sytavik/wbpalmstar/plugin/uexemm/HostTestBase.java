package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.host.EmmHost;

/**
 * Runs call lines through the host as the start command does (see README). Static state of the
 * plug-in lives as long as the test class's JVM (surefire forks one per class).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected EmmHost host;

    /** Callbacks are kept for the whole JVM; each test sees only its own. */
    @Before
    public void forgetCallbacks() {
        EUExBase.CALLBACKS.clear();
    }

    /** Starts the host with the stand-in's settings (null for defaults) and points the plug-in at it. */
    protected EmmHost start(String settings) throws Exception {
        host = new EmmHost(settings);
        // The host replaces ${emm} with its server address, which is what getEMMHost later
        // answers.
        run("setEMMHost {\"EMMHost\":\"${emm}\"}");
        return host;
    }

    /** start(), initEMM and a manual report that saves tenant account t1. */
    protected EmmHost startReported(String settings) throws Exception {
        start(settings);
        run("initEMM", "widgetStartReport {\"tenantAccount\":\"t1\"}");
        return host;
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    /** The data of the newest callback of that name ("uexEMM." is added). */
    protected static String last(String name) {
        String line = EmmHost.lastCallback("uexEMM." + name);
        assertNotNull("no callback " + name + " in " + EUExBase.CALLBACKS, line);
        // Drops the first two comma-separated fields and the closing parenthesis:
        // "uexEMM.cbX(0,0,{..})" gives "{..}".
        return line.substring(line.indexOf(',', line.indexOf(',') + 1) + 1, line.length() - 1);
    }

    protected static int count(String name) {
        int n = 0;
        // Holding the list's lock keeps callbacks added from other threads out during iteration.
        synchronized (EUExBase.CALLBACKS) {
            for (String line : EUExBase.CALLBACKS) {
                // The "(" keeps one callback name from also counting a longer name it is a prefix
                // of.
                n += line.startsWith("uexEMM." + name + "(") ? 1 : 0;
            }
        }
        return n;
    }

    @After
    public void stopHost() {
        // host is null when a test never called start().
        if (host != null) {
            host.stop();
        }
    }
}
