/*
 * Each Builder setter stores one value under a fixed key in a single Bundle and returns the
 * builder. build() wraps that same Bundle, so setters called later still change a payment already
 * built.
 */
package com.mypos.glasssdk;

import android.os.Bundle;

/**
 * Stand-in for the myPOS Glass SDK, which no registry here serves: a payment request, whose
 * fields travel to the myPOS app as extras.
 */
public class MyPOSPayment {
    final Bundle extras;

    private MyPOSPayment(Bundle extras) {
        this.extras = extras;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Bundle extras = new Bundle();

        public Builder productAmount(double amount) {
            extras.putDouble("product_amount", amount);
            return this;
        }

        public Builder currency(Currency currency) {
            extras.putString("currency", currency.name());
            return this;
        }

        public Builder foreignTransactionId(String id) {
            extras.putString("foreign_transaction_id", id);
            return this;
        }

        public Builder tippingModeEnabled(boolean enabled) {
            extras.putBoolean("tipping_mode", enabled);
            return this;
        }

        public Builder operatorCode(String code) {
            extras.putString("operator_code", code);
            return this;
        }

        public Builder reference(String reference, int referenceType) {
            extras.putString("reference_number", reference);
            extras.putInt("reference_number_type", referenceType);
            return this;
        }

        public Builder mastercardSonicBranding(boolean enabled) {
            extras.putBoolean("mastercard_sonic_branding", enabled);
            return this;
        }

        public Builder visaSensoryBranding(boolean enabled) {
            extras.putBoolean("visa_sensory_branding", enabled);
            return this;
        }

        public Builder printMerchantReceipt(int mode) {
            extras.putInt("print_merchant_receipt", mode);
            return this;
        }

        public Builder printCustomerReceipt(int mode) {
            extras.putInt("print_customer_receipt", mode);
            return this;
        }

        public Builder eReceiptReceiver(String receiver) {
            extras.putString("e_receipt_receiver", receiver);
            return this;
        }

        public MyPOSPayment build() {
            return new MyPOSPayment(extras);
        }
    }
}
