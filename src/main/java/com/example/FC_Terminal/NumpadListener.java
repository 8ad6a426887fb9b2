package com.example.FC_Terminal;

/**
 * What the numpad hands on to the screen: the display text, and the buttons that are not part
 * of the amount.
 */
public interface NumpadListener {
    void updateDisplayText(String text);

    void NewSale();

    void ChangeMenu();

    void MakeBankPayment(double amount);

    void MakeFCPayment(double amount, boolean cardPay);
}
