/*
 * Checks what a card lookup shows. A tapped card's id and balance appear, and the pay button turns
 * to card pay. Each refusal that the server data produces shows a status text, disables the pay
 * button and adds a line to the info message. Server answers follow the server.data properties and
 * server.reset, which are set between taps.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class CardLookupTest extends TerminalTestBase {
    private Button payButton() {
        return activity().findViewById(R.id.btnPayment);
    }

    @Test
    public void tappedCardShowsItsIdAndBalanceAndTurnsOnCardPay() throws Exception {
        launch();
        // The card text is an id, then "|", then the balance sealed with the company name as key;
        // here the id "0001234567" is shown as its last six digits.
        tap("0001234567|" + SecureStorageManager.encryptCard("50.00", activity().getString(R.string.company_name)));
        assertEquals("Card : 234567", text(R.id.WorkingMode));
        assertEquals("Balance: 50.00 EUR", text(R.id.displayStatusText));
        assertEquals("Card pay", payButton().getText().toString());
        assertTrue(payButton().isEnabled());
    }

    @Test
    public void refusedCardsBlockPaymentWithTheirCode() throws Exception {
        launch();
        // An unknown id gives a card error that blocks payment.
        tap("999999");
        assertEquals("Card error", text(R.id.displayStatusText));
        assertFalse(payButton().isEnabled());
        assertTrue(text(R.id.infoMessage).contains("Card not valid for payment"));

        click(R.id.btnNewSale);
        // For this id the first tap is refused outright; a second tap of the same card reports
        // insufficient balance instead.
        tap("567890");
        assertEquals("Card not accepted", text(R.id.displayStatusText));
        assertFalse(payButton().isEnabled());
        tap("567890");
        assertTrue(text(R.id.displayStatusText).endsWith("Insufficient balance"));

        click(R.id.btnNewSale);
        // The second tap argument reaches the server as app_chk, and a mismatch is shown as a
        // failed app check.
        tap("AB12CD", "wrong");
        assertTrue(lastRequest().contains("app_chk=wrong"));
        assertEquals("App check failed", text(R.id.displayStatusText));
        assertFalse(payButton().isEnabled());
    }

    @Test
    public void disabledTerminalAndUnknownTerminalAreReported() throws Exception {
        launch();
        server.data.setProperty("terminal.active", "0");
        tap("234567");
        assertEquals("Terminal disabled", text(R.id.displayStatusText));
        assertFalse(payButton().isEnabled());
        assertTrue(text(R.id.infoMessage).contains("Terminal disabled by the server"));

        server.data.setProperty("terminal.active", "1");
        // Opening and closing the status panel makes the terminal check in again, so it sees the
        // terminal as active before the next tap.
        click(R.id.iconStatus, R.id.iconStatus);
        // After reset the server no longer knows the terminal, and the lookup ends in a processing
        // error.
        server.reset();
        tap("234567");
        assertEquals("Processing error", text(R.id.displayStatusText));
        assertTrue(text(R.id.infoMessage).contains("Card request refused by the server"));
    }
}
