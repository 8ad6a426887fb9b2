/*
 * Runs a one-shot QR read. startScanner asks for camera permission if it is missing, arms a single
 * decode and resumes the preview. The first decoded result pauses the view and passes its text to
 * the handler. stopQRCodeScanner pauses the view.
 */
package com.example.FC_Terminal;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Reads one QR code with the camera preview of the given view and hands its text on.
 */
public class QRCodeScannerManager {
    private static final int CAMERA_REQUEST_CODE = 100;
    private final Activity activity;
    private final DecoratedBarcodeView barcodeView;
    private final QRCodeScannerResultHandler resultHandler;

    public interface QRCodeScannerResultHandler {
        void onQRCodeScanned(String qrCodeResult);
    }

    public QRCodeScannerManager(Activity activity, DecoratedBarcodeView barcodeView, QRCodeScannerResultHandler resultHandler) {
        this.activity = activity;
        this.barcodeView = barcodeView;
        this.resultHandler = resultHandler;
    }

    public void startScanner() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request is answered later, to the activity under request code 100; this method
            // does not wait for it and arms the decode at once.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
        barcodeView.decodeSingle(result -> {
            // Pausing here ends the read; decodeSingle delivers one result, so a new read needs
            // another startScanner call.
            barcodeView.pause();
            resultHandler.onQRCodeScanned(result.getText());
        });
        barcodeView.resume();
    }

    public void stopQRCodeScanner() {
        barcodeView.pause();
    }
}
