/*
 * Checks card payments against the server's card data. Balances drop by each paid amount, and
 * sales are counted in the status panel. A PIN card pays only after its PIN is typed, and balance
 * and limit checks refuse on the terminal without sending anything. With dev_mode 1 the lookup tap
 * itself charges the card.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import standin.Device;

public class CardPaymentTest extends TerminalTestBase {
    /**
     * Types the PIN one digit at a time into the PIN field, then lets the resulting request
     * finish.
     */
    private void typePin(String pin) throws Exception {
        for (char digit : pin.toCharArray()) {
            ((EditText) activity().findViewById(R.id.otp_view)).append(String.valueOf(digit));
        }
        Device.settle();
    }

    @Test
    public void cardPayChargesTheCardAndLogsTheSale() throws Exception {
        launch();
        tap("234567");
        click(R.id.btnClear, R.id.btnFour, R.id.btnPayment);
        // Card 234567 starts at 50.00, so paying 4 leaves 46.00, both on screen and in the server
        // data.
        assertEquals("Paid: 4.00 EUR\nNew balance: 46.00 EUR", text(R.id.displayStatusText));
        assertEquals("46.00", server.data.getProperty("card.234567.balance"));
        assertEquals("Paid", text(R.id.btnPayment));
        assertFalse(activity().findViewById(R.id.btnPayment).isEnabled());

        click(R.id.btnNewSale);
        // After New Sale the first tap looks the card up and the second pays the default 2.5:
        // 46.00 - 2.50 = 43.50, and today's totals become 2 sales and 4 + 2.5 = 6.50.
        tap("234567");
        tap("234567");
        assertEquals("43.50", server.data.getProperty("card.234567.balance"));
        click(R.id.iconStatus, R.id.iconStatus);
        assertTrue(text(R.id.infoMessage).contains("Sales today: 2\nAmount today: 6.50 EUR"));

        // Once a panel recheck has taken in sys_comm 335, the panel after the next payment lists
        // no daily sales.
        server.data.setProperty("terminal.sys_comm", "335");
        click(R.id.iconStatus, R.id.iconStatus);
        tap("234567");
        click(R.id.btnPayment, R.id.iconStatus, R.id.iconStatus);
        assertFalse(text(R.id.infoMessage).contains("Sales today"));
    }

    @Test
    public void pinCardPaysOnceItsPinIsTyped() throws Exception {
        launch();
        tap("0000345678");
        click(R.id.btnPayment);
        assertTrue(visible(R.id.PIN_layout));
        // Only the lookup has reached the server; the charge waits for the PIN.
        assertEquals(1, requests("/app/fc_process.php"));
        typePin("4321");
        assertTrue(visible(R.id.NumPad));
        assertEquals("77.50", server.data.getProperty("card.345678.balance"));
        // The request for a later QR sale carries no PIN field, so the typed PIN is not sent
        // again.
        click(R.id.btnNewSale, R.id.QR_icon);
        scan(0, "|AB12CD|Q7x9");
        assertFalse(lastRequest().contains("PIN="));

        click(R.id.btnNewSale);
        tap("0000345678");
        click(R.id.btnPayment);
        typePin("1111");
        // A wrong PIN ends the sale with the server's refusal.
        assertEquals("Sale not completed\nWrong PIN", text(R.id.displayStatusText));
        assertTrue(text(R.id.infoMessage).contains("Sale refused"));
    }

    @Test
    public void balanceAndCapAreCheckedBeforeSending() throws Exception {
        launch();
        tap("456789");
        // 9 exceeds this card's balance and 4 exceeds its limit; both are refused on the terminal.
        click(R.id.btnClear, R.id.btnNine, R.id.btnPayment);
        assertTrue(text(R.id.displayStatusText).endsWith("Insufficient balance"));
        click(R.id.btnClear, R.id.btnFour, R.id.btnPayment);
        assertTrue(text(R.id.displayStatusText).endsWith("Amount over the card's limit"));
        click(R.id.btnClear, R.id.btnPayment);
        // The single request is the lookup, so neither refusal nor the empty amount reached the
        // server.
        assertEquals(1, requests("/app/fc_process.php"));
    }

    @Test
    public void modeOneChargesRightAfterTheLookup() throws Exception {
        server.data.setProperty("terminal.dev_mode", "1");
        launch();
        assertEquals("Pay by card", text(R.id.displayStatusText));
        tap("234567");
        // Dev mode 1 shows a card prompt at start and charges the default 2.5 on the tap: 50.00 -
        // 2.50 = 47.50.
        assertEquals("47.50", server.data.getProperty("card.234567.balance"));
        assertEquals("Paid: 2.50 EUR\nCard : 234567", text(R.id.displayStatusText));
    }
}
