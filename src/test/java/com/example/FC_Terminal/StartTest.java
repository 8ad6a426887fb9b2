/*
 * Checks start-up against the test server. A new device registers, stores its serial under a fresh
 * key and shows the numpad, and a later start checks in with a checksum of serial and key. The
 * other tests cover an inactive terminal, a server that no longer knows the terminal, and an
 * unreachable server or an error page, each checked again on a timer.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import standin.Device;

public class StartTest extends TerminalTestBase {
    @Test
    public void newDeviceRegistersAndNextStartChecksInWithItsKey() throws Exception {
        MainActivity activity = launch();
        // While the first check runs, the status view shows the bundled connecting page.
        assertEquals("file:///android_asset/connecting.html", shadowOf((WebView) activity.findViewById(R.id.termStatus)).getLastLoadedUrl());
        // A device with no stored serial registers as "new"; the server's serial FC000001 is then
        // stored sealed under the new key.
        assertTrue(lastRequest().contains("serial_id=new"));
        String key = SecureStorageManager.getEncKey(activity);
        assertEquals("FC000001", SecureStorageManager.getSerialNumber(activity, key));
        assertTrue(visible(R.id.NumPad));
        assertEquals("Waiting for card", text(R.id.displayStatusText));
        assertEquals("2.5", text(R.id.displayEditText));
        // The start screen covers the numpad until about four seconds have passed.
        assertTrue(visible(R.id.startScreen));
        Device.pass(4);
        assertFalse(visible(R.id.startScreen));

        // Destroying and launching again keeps the preferences, so this start is a check-in.
        controller.pause().stop().destroy();
        activity = launch();
        // chk is the SHA-256 hex of the serial followed by the key; enc_key "renew" is sent, yet
        // the stored key stays the same.
        assertTrue(lastRequest().contains("chk=" + SecureStorageManager.generateSHA256Checksum("FC000001" + key)));
        assertTrue(lastRequest().contains("\"enc_key\":\"renew\""));
        assertEquals(key, SecureStorageManager.getEncKey(activity));
        assertTrue(table().contains("Shop Terminal"));
        assertEquals("Waiting for card", text(R.id.displayStatusText));
    }

    @Test
    public void inactiveTerminalShowsNotAvailableAndChecksAgainLater() throws Exception {
        server.data.setProperty("terminal.active", "0");
        server.data.setProperty("terminal.def_retry", "2");
        launch();
        // An inactive terminal is shown as FC N/A, with the reason in the info message.
        assertEquals("FC N/A", text(R.id.displayStatusText));
        assertTrue(text(R.id.infoMessage).contains("Terminal not active"));
        // 60 s later a second check has gone out; after def_retry is changed to 1, another 60 s
        // brings a third.
        Device.pass(60);
        assertEquals(2, requests("/app/check_serial.php"));
        server.data.setProperty("terminal.def_retry", "1");
        Device.pass(60);
        assertEquals(3, requests("/app/check_serial.php"));
    }

    @Test
    public void serverErrorIsShownAsTheNameAndKeepsTheKey() throws Exception {
        String key = SecureStorageManager.getEncKey(launch());
        controller.pause().stop().destroy();
        // After reset the server does not know the terminal; the name line shows the error, and
        // the stored key is kept.
        server.reset();
        launch();
        assertTrue(table().contains("Unknown terminal"));
        assertTrue(text(R.id.infoMessage).contains("Server error"));
        assertEquals("FC N/A", text(R.id.displayStatusText));
        Device.pass(30);
        // The check 30 s later still sends the checksum made with the first key.
        assertTrue(lastRequest().contains("chk=" + SecureStorageManager.generateSHA256Checksum("FC000001" + key)));
    }

    @Test
    public void unreachableServerOrAnErrorPageIsCheckedAgainLater() throws Exception {
        // An unreachable server is tried again after 30 s, and the terminal then reaches the
        // normal waiting state.
        server.data.setProperty("server.down", "1");
        launch();
        assertTrue(text(R.id.infoMessage).contains("Server unreachable"));
        server.data.remove("server.down");
        Device.pass(30);
        assertEquals("Waiting for card", text(R.id.displayStatusText));

        server.data.setProperty("server.page", "<html>Internal Server Error</html>");
        click(R.id.iconStatus, R.id.iconStatus);
        assertTrue(text(R.id.infoMessage).contains("Server error"));
        server.data.remove("server.page");
        Device.pass(30);
        // Four checks in all: start, the retry at 30 s, the panel recheck, and the retry after the
        // error page.
        assertEquals(4, requests("/app/check_serial.php"));
    }
}
