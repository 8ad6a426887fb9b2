package com.mypos.glasssdk.data;

/**
 * Stand-in for the myPOS Glass SDK, which no registry here serves: what the payment device
 * reports about itself.
 */
public class POSInfo {
    private final String tid;
    private final String currencyName;
    private final MerchantData merchantData;

    public POSInfo(String tid, String currencyName, String merchantName) {
        this.tid = tid;
        this.currencyName = currencyName;
        this.merchantData = new MerchantData(merchantName);
    }

    public String getTID() {
        return tid;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public MerchantData getMerchantData() {
        return merchantData;
    }

    public static class MerchantData {
        private final String merchantName;

        MerchantData(String merchantName) {
            this.merchantName = merchantName;
        }

        public String getMerchantName() {
            return merchantName;
        }
    }
}
