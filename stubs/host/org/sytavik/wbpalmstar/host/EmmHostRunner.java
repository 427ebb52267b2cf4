/*
 * The start: stands in for the engine that hosts the plug-in, on Robolectric. It starts the EMM
 * server stand-in, does the engine's and loader's part, then runs the calls file named by -Dcalls
 * (server settings from -Demm.settings), one line at a time. See README.md for the line format.
 */
package org.sytavik.wbpalmstar.host;

import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmmHostRunner {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        assertFalse("name the calls file with -Dcalls=FILE", calls.isEmpty());
        String settings = System.getProperty("emm.settings", "");
        EmmHost host = new EmmHost(settings.isEmpty() ? null
                : new String(Files.readAllBytes(Paths.get(settings)), StandardCharsets.UTF_8));
        try {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    host.run(line.trim());
                }
            }
        } finally {
            host.stop();
        }
    }
}
