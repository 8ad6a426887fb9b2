package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mypos.glasssdk.MyPOSAPI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

/**
 * Stand-ins for the hardware and apps around the terminal under Robolectric: the NFC chip and the
 * tag stack that Ndef reads, the camera's decoder, the myPOS app's answer, the network. They play
 * the device's part and decide nothing that MainActivity decides.
 */
public final class Device {
    private Device() {
    }

    /**
     * NFC present and on, Wi-Fi up, a camera that may be used, and the myPOS app installed.
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        myPos(true);
    }

    public static void nfc(boolean on) {
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on);
    }

    public static void myPos(boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = MyPOSAPI.MYPOS_PACKAGE;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(MyPOSAPI.MYPOS_PACKAGE);
        }
    }

    /**
     * Holds a tag with these NDEF text records to the reader. As the NFC service does, it fills
     * the foreground dispatch intent and hands it to the activity; it returns false when NFC is
     * off or no activity listens.
     */
    public static boolean tap(ActivityController<? extends Activity> controller, byte[] uid, String... texts) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (!adapter.isEnabled() || shadowOf(adapter).getIntent() == null) {
            return false;
        }
        NdefRecord[] records = new NdefRecord[texts.length];
        for (int i = 0; i < texts.length; i++) {
            records[i] = NdefRecord.createTextRecord("en", texts[i]);
        }
        NdefMessage[] content = {new NdefMessage(records)};
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "ndefRead":
                    return content[0];
                case "ndefWrite":
                    content[0] = (NdefMessage) args[1];
                    return 0;
                default:
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
            }
        });
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, content[0]);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, 2);
        Tag tag = new Tag(uid, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, chip);
        // Robolectric's Ndef.connect() does not reach the tag, so the tag comes connected to NDEF.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, uid)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, content);
        controller.newIntent(intent);
        return true;
    }

    /**
     * The camera's decoder reads this text: it hands the result to the callback registered on the
     * scanner view, as the decoder thread does. It returns false when the camera is not running.
     */
    public static boolean scan(DecoratedBarcodeView scanner, String text) throws ReflectiveOperationException {
        BarcodeView view = scanner.getBarcodeView();
        if (view.getCameraInstance() == null) {
            return false;
        }
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        ((Handler) field.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        return true;
    }

    /**
     * The myPOS app answers the payment it was opened for: "approve", "decline CODE", "cancel" or
     * "status N". It returns false when no payment is open.
     */
    public static boolean answerPayment(Activity activity, String answer) {
        ShadowActivity.IntentForResult open = shadowOf(activity).peekNextStartedActivityForResult();
        if (open == null || !MyPOSAPI.MYPOS_PACKAGE.equals(open.intent.getPackage())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        String[] words = answer.split("\\s+");
        Intent data = new Intent().putExtra("status", words[0].equals("status") ? Integer.parseInt(words[1]) : 0)
                .putExtra("transaction_approved", words[0].equals("approve"));
        if (words[0].equals("decline")) {
            data.putExtra("response_code", words[1]);
        }
        boolean cancelled = words[0].equals("cancel");
        shadowOf(activity).receiveResult(open.intent, cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, cancelled ? null : data);
        return true;
    }

    /**
     * Lets the given seconds pass on the device's clock, a second at a time.
     */
    public static void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /**
     * Runs the main thread until the app's requests have been answered and nothing is left to do.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.android.volley") || name.startsWith("com.example.FC_Terminal") || name.startsWith("com.bumptech.glide") || name.startsWith("com.journeyapps")) {
                    return true;
                }
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }
}
