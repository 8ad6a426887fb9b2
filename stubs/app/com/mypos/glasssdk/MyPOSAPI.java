package com.mypos.glasssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mypos.glasssdk.data.POSInfo;

/**
 * Stand-in for the myPOS Glass SDK, which no registry here serves. It stands in for the payment
 * device: it reports a fixed POS, and opens the myPOS app (com.mypos.top) for a payment, whose
 * answer comes back to onActivityResult. It decides no payment itself.
 */
public class MyPOSAPI {
    public static final String MYPOS_PACKAGE = "com.mypos.top";
    public static final String ACTION_PAYMENT = "com.mypos.action.PAYMENT";

    public interface OnPOSInfoListener {
        void onReceive(POSInfo posInfo);
    }

    /**
     * Answers on the main thread, after this call returns, as the device does.
     */
    public static void registerPOSInfo(Activity activity, OnPOSInfoListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onReceive(new POSInfo("40000001", "EUR", "FC Terminal")));
    }

    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
        Intent intent = new Intent(ACTION_PAYMENT).setPackage(MYPOS_PACKAGE).putExtras(payment.extras);
        activity.startActivityForResult(intent, requestCode);
    }
}
