/*
 * Checks the bank-card path. An amount of 5 and the payment button start the payment app with
 * amount, currency and reference, and each answer fed back through Device appears as a POS status
 * line. The second test checks that an empty amount, or the state set by Device.myPos(false),
 * starts nothing.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import standin.Device;

public class BankPaymentTest extends TerminalTestBase {
    /**
     * Runs one bank sale of 5, feeds the given answer text back, then lets pending work settle
     * before the caller reads the status.
     */
    private void pay(String answer) throws Exception {
        click(R.id.btnClear, R.id.btnFive, R.id.btnPayment);
        Device.answerPayment(activity(), answer);
        Device.settle();
    }

    @Test
    public void paymentOpensTheMyPosAppAndShowsItsAnswer() throws Exception {
        launch();
        click(R.id.btnClear, R.id.btnFive, R.id.btnPayment);
        // The payment request is the next activity started for a result; the amount 5.0 comes from
        // the typed digit, and the reference equals the serial that the first registration gives
        // in StartTest.
        Intent payment = shadowOf(activity()).peekNextStartedActivityForResult().intent;
        assertEquals("com.mypos.top", payment.getPackage());
        assertEquals(5.0, payment.getDoubleExtra("product_amount", 0), 0);
        assertEquals("EUR", payment.getStringExtra("currency"));
        assertEquals("FC000001", payment.getStringExtra("reference_number"));
        Device.answerPayment(activity(), "approve");
        assertEquals("POS status :\nApproved", text(R.id.displayStatusText));

        // A decline appends its response code to the status line.
        pay("decline 05");
        assertEquals("POS status :\nDeclined, response code: 05", text(R.id.displayStatusText));
        pay("cancel");
        assertEquals("POS status :\nTransaction cancelled", text(R.id.displayStatusText));
        pay("status 3");
        assertEquals("POS status :\nTransaction status: 3", text(R.id.displayStatusText));
    }

    @Test
    public void missingAppOrAmountStartsNoPayment() throws Exception {
        launch();
        // Clear leaves the amount empty, so the button starts no activity.
        click(R.id.btnClear, R.id.btnPayment);
        assertNull(shadowOf(activity()).peekNextStartedActivityForResult());
        // After this call the button reads "No bank POS" and is disabled, and nothing starts even
        // with an amount of 5.
        Device.myPos(false);
        click(R.id.btnFive, R.id.btnPayment);
        assertEquals("No bank POS", text(R.id.btnPayment));
        assertFalse(activity().findViewById(R.id.btnPayment).isEnabled());
        assertNull(shadowOf(activity()).peekNextStartedActivityForResult());
    }
}
