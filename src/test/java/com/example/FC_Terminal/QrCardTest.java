/*
 * Checks QR cards. The QR icon hides the number rows and arms the scanner. A fresh code is looked
 * up as an app card and can pay, other codes show an error without a lookup, and a second tap on
 * the icon stops the scanner.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;

import standin.Device;

public class QrCardTest extends TerminalTestBase {
    @Test
    public void freshCodeIsLookedUpAsAnAppCard() throws Exception {
        launch();
        click(R.id.QR_icon);
        // The number rows are hidden while the scanner is open.
        assertFalse(visible(R.id.Nums_rows));
        // The code carries card id AB12CD and check Q7x9; the check reaches the server as app_chk.
        assertTrue(scan(0, "|AB12CD|Q7x9"));
        assertTrue(lastRequest().contains("app_chk=Q7x9"));
        assertEquals("Card : AB12CD", text(R.id.WorkingMode));
        assertEquals("Balance: 30.00 EUR", text(R.id.displayStatusText));
        assertTrue(visible(R.id.Nums_rows));
        // A read is confirmed by a 50 ms vibration.
        assertEquals(50, shadowOf(activity().getSystemService(Vibrator.class)).getMilliseconds());
        click(R.id.btnPayment);
        // Paying the default 2.5 takes the balance from 30.00 to 27.50.
        assertEquals("27.50", server.data.getProperty("card.AB12CD.balance"));
    }

    @Test
    public void otherCodesShowTheQrError() throws Exception {
        launch();
        click(R.id.QR_icon);
        // With a first argument of 3 the same text is refused.
        assertTrue(scan(3, "|AB12CD|Q7x9"));
        assertEquals("Invalid QR code", text(R.id.displayStatusText));
        assertFalse(activity().findViewById(R.id.btnPayment).isEnabled());
        click(R.id.QR_icon);
        assertTrue(Device.scan(activity().findViewById(R.id.barcode_scanner), "hello"));
        Device.settle();
        assertEquals("Invalid QR code", text(R.id.displayStatusText));
        click(R.id.QR_icon);
        assertTrue(scan(-5, "|AB12CD|Q7x9"));
        // None of the three refused codes caused a card lookup.
        assertEquals(0, requests("/app/fc_process.php"));
    }

    @Test
    public void secondTapOnTheIconStopsTheScanner() throws Exception {
        launch();
        click(R.id.QR_icon, R.id.QR_icon);
        assertTrue(visible(R.id.Nums_rows));
        // After the second tap no read is armed, so Device.scan returns false.
        assertFalse(Device.scan((DecoratedBarcodeView) activity().findViewById(R.id.barcode_scanner), "x"));
    }
}
