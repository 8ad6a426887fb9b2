/*
 * Gives Robolectric tests of MainActivity a shared harness. Before each test, the server restarts
 * with fresh data and the device is readied. Calling launch() then builds the activity. The
 * helpers drive views, NFC and the camera, and read back the screen and the server's request log.
 * Each action is followed by Device.settle, so the main looper and the app's threads finish before
 * the next step. launch() must run before any helper that calls activity(), because controller
 * stays null until then.
 */
package com.example.FC_Terminal;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import standin.Device;
import standin.StandInServer;

/**
 * Starts MainActivity as the app runs: beside the stand-in server, on a device with NFC on,
 * Wi-Fi, a camera and the myPOS app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTestBase {
    StandInServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void startDevice() throws Exception {
        server = StandInServer.start();
        Device.prepare();
    }

    MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.settle();
        return controller.get();
    }

    MainActivity activity() {
        return controller.get();
    }

    void click(int... ids) throws Exception {
        for (int id : ids) {
            activity().findViewById(id).performClick();
            Device.settle();
        }
    }

    void tap(String... records) throws Exception {
        // Every tap uses the same four-byte tag UID; only the NDEF text records vary.
        Device.tap(controller, new byte[]{4, 0x5A, 0x11, 0x7C}, records);
        Device.settle();
    }

    /**
     * The camera reads a code stamped minutesAgo before now, followed by rest.
     */
    boolean scan(int minutesAgo, String rest) throws Exception {
        // The time is prefixed to rest as HH:mm:ss: minutesAgo 5 at 14:03:00 gives "13:58:00" +
        // rest. The result is false when the camera is not running.
        String time = LocalTime.now().minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        boolean read = Device.scan(activity().findViewById(R.id.barcode_scanner), time + rest);
        Device.settle();
        return read;
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString().trim();
    }

    boolean visible(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    String table() {
        return shadowOf((WebView) activity().findViewById(R.id.termStatus)).getLastLoadData().data;
    }

    long requests(String path) {
        // Log lines begin with the request path, so a prefix such as /app/ counts every logged
        // request under it.
        return server.log.stream().filter(line -> line.startsWith(path)).count();
    }

    String lastRequest() {
        // An empty log makes get(-1) throw IndexOutOfBoundsException.
        return server.log.get(server.log.size() - 1);
    }
}
