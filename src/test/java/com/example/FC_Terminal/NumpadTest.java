/*
 * Checks the amount keypad in two ways: through the activity's buttons, and on a Numpad driven
 * directly with labels. In the direct tests the listener writes each display text and appends a
 * marker for every action call. They trace chained operators, a pending operator counted in the
 * amount, the zero divisor, point handling, the default value and which labels trigger which
 * actions.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NumpadTest extends TerminalTestBase {
    @Test
    public void buttonsWorkOutTheAmountAndNewSaleRefillsTheDefault() throws Exception {
        launch();
        // The pending addition shows as value, operator and entry.
        click(R.id.btnOne, R.id.btnTwo, R.id.btnDecimal, R.id.btnFive, R.id.btnAdd, R.id.btnSeven);
        assertEquals("12.5 + 7", text(R.id.displayEditText));
        click(R.id.btnEquals);
        assertEquals("19.5", text(R.id.displayEditText));
        click(R.id.btnDel);
        assertEquals("19.", text(R.id.displayEditText));
        click(R.id.btnClear);
        assertEquals("", text(R.id.displayEditText));
        // New Sale puts the default amount 2.5 back on the display.
        click(R.id.btnNine, R.id.btnNewSale);
        assertEquals("2.5", text(R.id.displayEditText));
    }

    private final StringBuilder display = new StringBuilder();
    /**
     * JUnit builds a new test object for each test, so each test gets its own Numpad, while the
     * press calls within one test share its state.
     */
    private final Numpad numpad = new Numpad(RuntimeEnvironment.getApplication());

    private void press(String... labels) {
        // The listener is replaced on every press call; only the display buffer carries over.
        numpad.setNumpadListener(new NumpadListener() {
            public void updateDisplayText(String text) {
                // Display text overwrites the buffer, while action calls append after it, so one
                // string records both.
                display.setLength(0);
                display.append(text);
            }

            public void NewSale() {
                display.append("|new sale");
            }

            public void ChangeMenu() {
                display.append("|menu");
            }

            public void MakeBankPayment(double amount) {
                display.append("|bank ").append(amount);
            }

            public void MakeFCPayment(double amount, boolean cardPay) {
                display.append("|card ").append(amount).append(cardPay);
            }
        });
        for (String label : labels) {
            numpad.buttonPressed(label);
        }
    }

    @Test
    public void operatorsChainAndAPendingOneCountsInTheAmount() {
        press("8", "÷", "2", "×", "3", "-", "1");
        // 8 ÷ 2 × 3 - 1 is worked left to right: 4, then 12, then the pending subtraction gives 11
        // without "=".
        assertEquals(11, numpad.getAmount(), 0);
        press("+", "-");
        assertEquals("11 -", display.toString());
        // 11 - 2 = 9, then 9 ÷ 0 gives 0 by the zero-divisor rule.
        press("2", "=", "÷", "0", "=");
        assertEquals("0", display.toString());
    }

    @Test
    public void oneDecimalPointAndADefaultGivesWayToTyping() {
        press(".", "5", ".", "2");
        assertEquals("0.52", display.toString());
        numpad.setDefaultNumber(2.5);
        press("7");
        assertEquals("7", display.toString());
        numpad.setDefaultNumber(2.5);
        // An operator after the default clears the replace flag, but "=" sets it again, so "3"
        // replaces the result 3.5.
        press("+", "1", "=", "3");
        assertEquals("3", display.toString());
    }

    @Test
    public void labelsPickTheirActions() {
        // Action labels do not refresh the display, so "4" stays and each action appends its
        // marker; both payments receive 4.0.
        press("4", "Card pay", "Bank card", "New Sale", "Show Numpad", "Show Menu");
        assertEquals("4|card 4.0true|bank 4.0|new sale|menu|menu", display.toString());
    }
}
