/*
 * Turns button labels into a sale amount. Digits and the point build the current entry, an
 * operator stores that entry as a running value, and "=" folds them into one number. Action labels
 * go straight to the NumpadListener with getAmount, which counts a pending operation. Every other
 * label ends with show, which sends the display text to the listener, so a listener must be set
 * before the first buttonPressed or show call.
 */
package com.example.FC_Terminal;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A calculator for the sale amount. buttonPressed receives the visible label of the pressed
 * button; labels from string resources are read through the context, so they follow the
 * language.
 */
public class Numpad {
    private final Context context;
    private NumpadListener listener;
    /**
     * The entry being typed is kept as text so that a trailing point, as in "19.", survives; empty
     * means no entry.
     */
    private String input = "";
    /**
     * Left operand, set when an operator is pressed and shown before the operator on the display.
     */
    private double value = 0;
    private String operator = "";
    // A number put on the display by setDefaultNumber or "=" is replaced by the next digit.
    private boolean replaceInput = false;

    public Numpad(Context context) {
        this.context = context;
    }

    public void setNumpadListener(NumpadListener listener) {
        this.listener = listener;
    }

    public void buttonPressed(String label) {
        if (label.equals(context.getString(R.string.btnNewSale))) {
            listener.NewSale();
        } else if (label.equals("Show Menu") || label.equals("Show Numpad")) {
            listener.ChangeMenu();
        } else if (label.equals(context.getString(R.string.numpad_bankcard))) {
            listener.MakeBankPayment(getAmount());
        } else if (label.equals(context.getString(R.string.numpad_festcard))) {
            listener.MakeFCPayment(getAmount(), true);
        } else {
            switch (label) {
                case "C" -> clearInputs();
                // DEL on an empty entry leaves it empty; after "=" it trims the result, so "19.5"
                // becomes "19.", and the next digit appends because replaceInput is cleared below.
                case "DEL" -> input = input.isEmpty() ? "" : input.substring(0, input.length() - 1);
                case "+", "-", "×", "÷" -> {
                    if (!input.isEmpty()) {
                        // A second operator with no entry in between only swaps the operator: 11,
                        // "+", "-" keeps value 11 and shows "11 -".
                        value = getAmount();
                        input = "";
                    }
                    operator = label;
                }
                case "=" -> {
                    // The result is rounded by format and becomes the new entry, so "12.5 + 7"
                    // gives "19.5".
                    input = format(getAmount());
                    operator = "";
                    replaceInput = true;
                }
                default -> {
                    if (replaceInput) {
                        input = "";
                    }
                    // A second point is dropped, and a point on an empty entry becomes "0.": ".",
                    // "5", ".", "2" gives "0.52".
                    if (!label.equals(".") || !input.contains(".")) {
                        input += label.equals(".") && input.isEmpty() ? "0." : label;
                    }
                }
            }
            // The flag survives only a press of "=", so any other button, even an operator after
            // setDefaultNumber, lets later digits append instead of replacing.
            replaceInput = replaceInput && label.equals("=");
            show();
        }
    }

    /**
     * The amount the display stands for, with a pending operation worked out; 0 when empty.
     */
    public double getAmount() {
        if (operator.isEmpty()) {
            return input.isEmpty() ? 0 : Double.parseDouble(input);
        }
        if (input.isEmpty()) {
            return value;
        }
        // Chained example: 8 ÷ 2 stores 4, × 3 stores 12, then "-" with entry 1 returns 11 without
        // "=".
        double number = Double.parseDouble(input);
        return switch (operator) {
            case "+" -> value + number;
            case "-" -> value - number;
            case "×" -> value * number;
            // A zero divisor gives 0 instead of an infinite value.
            default -> number == 0 ? 0 : value / number;
        };
    }

    public void setDefaultNumber(double number) {
        clearInputs();
        input = format(number);
        replaceInput = true;
        show();
    }

    public void clearInputsWrapper() {
        clearInputs();
        show();
    }

    private void clearInputs() {
        input = "";
        value = 0;
        operator = "";
        replaceInput = false;
    }

    private void show() {
        // trim drops the trailing space when no entry follows the operator.
        String text = operator.isEmpty() ? input : format(value) + " " + operator + " " + input;
        listener.updateDisplayText(text.trim());
    }

    private static String format(double number) {
        // Rounds to two places in US format, then strips trailing zeros: 19.50 becomes "19.5" and
        // 11.00 becomes "11".
        return new BigDecimal(String.format(Locale.US, "%.2f", number)).stripTrailingZeros().toPlainString();
    }
}
