/*
 * Checks the status panel. The status icon swaps the numpad for a table of name, network, info and
 * NFC states. Closing the panel sends one immediate recheck without adding Volley dispatcher
 * threads, and for an inactive terminal a single 30-second chain of checks remains.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;

import standin.Device;

public class StatusPanelTest extends TerminalTestBase {
    /**
     * Counts live Volley NetworkDispatcher threads, to see whether a recheck starts new ones.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(NetworkDispatcher.class::isInstance).count();
    }

    @Test
    public void statusIconSwapsNumpadAndPanelAndRechecksAtOnce() throws Exception {
        launch();
        click(R.id.iconStatus);
        assertTrue(visible(R.id.displayMessage));
        assertFalse(visible(R.id.NumPad));
        String table = table();
        assertTrue(table.contains("Name: Shop Terminal"));
        assertTrue(table.contains("Network: <span style='color:lime'> OK"));
        assertTrue(table.contains("Info: <span style='color:lime'>enabled"));
        assertTrue(table.contains("NFC: <span style='color:lime'> OK"));
        assertTrue(text(R.id.infoMessage).contains("No errors"));

        long before = dispatchers();
        // Closing the panel checks in again at once and brings the numpad back.
        click(R.id.iconStatus);
        assertEquals(2, requests("/app/check_serial.php"));
        assertTrue(visible(R.id.NumPad));
        // An equal count shows that the recheck started no further dispatcher threads.
        assertEquals(before, dispatchers());
    }

    @Test
    public void panelOfAnInactiveTerminalKeepsOneChainOfChecks() throws Exception {
        server.data.setProperty("terminal.active", "0");
        launch();
        // On an inactive terminal the number rows stay shown after the QR icon, unlike on an
        // active one.
        click(R.id.QR_icon);
        assertTrue(visible(R.id.Nums_rows));
        click(R.id.iconStatus, R.id.iconStatus);
        // Each 30 s adds exactly one check, so the panel recheck did not start a second chain.
        assertEquals(2, requests("/app/check_serial.php"));
        Device.pass(30);
        assertEquals(3, requests("/app/check_serial.php"));
        Device.pass(30);
        assertEquals(4, requests("/app/check_serial.php"));
    }
}
