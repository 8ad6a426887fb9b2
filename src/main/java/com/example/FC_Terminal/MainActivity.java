/*
 * Runs a payment terminal screen: it registers the device with the server, reads a card id from an
 * NFC tag or a QR code, then looks the card up and charges it through the server, or passes a bank
 * card sale to the myPOS app. getSerialInfo decides whether the terminal is active, and tags and
 * QR codes are acted on only then. A lookup by sendPostRequest fills card_id, card_balance and
 * card_max_price, which MakeFCPayment checks before its charge request. Requests are built on an
 * executor and sent on one Volley queue, and replies are handled on the UI thread.
 */
package com.example.FC_Terminal;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mukeshsolanki.OtpView;
import com.mypos.glasssdk.Currency;
import com.mypos.glasssdk.MyPOSAPI;
import com.mypos.glasssdk.MyPOSPayment;
import com.mypos.glasssdk.data.POSInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Numpad calls back into updateDisplayText, NewSale, ChangeMenu, MakeBankPayment and
 * MakeFCPayment, and the scanner calls onQRCodeScanned. Views and sale state change on the UI
 * thread, but getSerialInfo's executor task writes isNetworkOK, and Volley reads fields such as
 * SumSale, isAPP and PIN_entered on its own thread when it builds params.
 */
public class MainActivity extends AppCompatActivity implements NumpadListener, QRCodeScannerManager.QRCodeScannerResultHandler {
    private Numpad numpad;
    private RelativeLayout NumPad;
    private EditText displayEditText;
    private RelativeLayout InitMessage;
    private TextView StatusDisplay;
    private TextView ShowMode;
    private ImageView displayStatusIcon;
    MaterialButton paymentButton;
    MaterialButton menuButton;
    private ImageView iconStatus;
    private NfcAdapter nfcAdapter;
    private static final String TAG = "NFC supported";
    // The server's base address; the system property fc.server points runs and tests elsewhere.
    private static final String serverUrl = System.getProperty("fc.server", "https://192.168.13.13");
    /**
     * Serial check endpoint: getSerialInfo posts the serial id, language and checksum here and
     * gets the terminal's settings back.
     */
    private static final String assignUrl = serverUrl + "/app/check_serial.php";
    /**
     * Card endpoint used by sendPostRequest for both a lookup and a charge; the two differ only in
     * whether sum_sale is sent.
     */
    private static final String url = serverUrl + "/app/fc_process.php";
    /**
     * Fallback advert image. getSerialInfo drops its last four characters, the ".gif", to build a
     * per-user address, e.g. a user value "7" gives the same path ending in "advert7.gif".
     */
    private static final String advertUrl = serverUrl + "/app/uploads/advert.gif";

    /**
     * Empty until a serial reply carries a user value; the advert runnable fills it with advertUrl
     * if it is still empty when it first runs.
     */
    private String userAdvertUrl="";
    /**
     * Device id sent as serial_id and dID and hashed with enc_key into chk; it is "new" when none
     * is stored, and getSerialInfo then sends no chk.
     */
    private String serialNumber = "";
    /**
     * Key for SecureStorageManager's encryptString and decryptString of card ids, UIDs and PINs; a
     * serial reply of "renew" reloads the stored key instead of replacing it.
     */
    private String enc_key = "";
    /**
     * Check value from a tag's second NDEF record or a QR code's third field, sent as app_chk only
     * while isAPP is true; processIntent, setScannedTagId and NewSale clear it.
     */
    private String tag_chk = "";
    private boolean isNFCEnabled;
    private boolean isNetworkOK;
    /**
     * Error text from the last serial reply; when non-empty, the reply's serial and key are not
     * taken, the terminal goes inactive and the text is shown as its name.
     */
    private String is_error = "";
    private String appLanguage = "en";
    /**
     * Default sale amount from the server, put back on the numpad after every reset or charge when
     * above zero; it is parsed only when non-empty.
     */
    private String dev_defPrice = "0.00";
    /**
     * An empty card_max_price, or one of 0 or less, means no per-sale cap in MakeFCPayment.
     */
    private String card_max_price = "0.00";
    private String offline_max_price = "0.00";
    /**
     * PIN typed in the OTP view; it is set by the OTP listener, sent encrypted as PIN, and emptied
     * before each new tap or scan lookup.
     */
    private String PIN_entered = "";
    /**
     * Six-character card id from the tap or scan; sent encrypted as card_id and compared with the
     * decrypted card_id of each reply.
     */
    private String tag_id;
    /**
     * Tag UID as uppercase hex from bytesToHexString, or empty for a QR scan; sent encrypted as
     * UID.
     */
    private String tag_uid;
    private String terminalName = "None";
    private String systemCurrency = "";
    /**
     * Balance string from the last card reply. MakeFCPayment parses it, treating empty as 0;
     * NewSale and a user_lock of 2 empty it.
     */
    private String card_balance;
    /**
     * Balance decrypted by readNfcTag from the tag's own second field; it is cleared together with
     * card_balance.
     */
    private String card_balance2;
    /**
     * Card id decrypted from the last reply; processIntent charges straight away when a new tap
     * gives the same id and an amount is entered.
     */
    private String card_id;
    private String scannedTagId;
    private String saleStatus;
    /**
     * Server's mode: 0 looks the card up and waits for the operator to press pay, 1 charges the
     * numpad amount as part of the tap. getSerialInfo forces 0 when no default price is set.
     */
    private int dev_mode;
    /**
     * Server value choosing what a paid sale does to the local log: 564 prunes entries over 30
     * days old and logs the sale, 335 clears every entry, and any other value leaves the log
     * alone.
     */
    private int sys_comm;
    /**
     * Multiplier for default_retry from the serial reply; 0 and 1 both give the 30 s base.
     */
    private int def_retry;
    private int lock_dev;
    /**
     * isLock from the card reply; a value of 2 marks the card as not accepted during a lookup.
     */
    private int user_lock;
    /**
     * True after a good serial or card reply, false after a network error; each logged sale stores
     * it as tmode "1" or "0".
     */
    private boolean terminalMode = false;
    /**
     * True while the camera scanner is running; the code that ends scanning resets it and shows
     * Nums_rows again.
     */
    private boolean isQRIconClicked = false;//scan PAY init
    /**
     * The cc flag of the last MakeFCPayment call; the OTP listener sets it true before charging.
     */
    private boolean isFC_Pay_Clicked = true;//make PAY init
    private WebView termStatus;
    private ImageView QR_icon;
    private LinearLayout row7;
    private LinearLayout Nums_rows;
    private DecoratedBarcodeView barcodeScannerView;
    private RelativeLayout Advert_main;
    private ImageView adImageView;

    /**
     * Background of row7 saved by stat_chg_bg and put back 200 ms later.
     */
    private Drawable stat_origBackg;
    /**
     * Amount of the sale being charged: read when the charge's params are built, shown in the paid
     * message and logged, then zeroed after a paid reply or by NewSale.
     */
    public double SumSale = 0;
    
    /**
     * Preference file holding both the sale log and the chosen language.
     */
    private static final String PREFS_FILE_NAME = "MyAppPrefs";
    /**
     * Count of sale slots written; slot N uses keys tag_id_N, sum_sale_N, date_N and tmode_N.
     */
    private static final String KEY_COUNTER = "counter";
    /**
     * This is static, so it is shared by every instance and survives recreate(). getSerialInfo
     * sets it to 30 s times the server's def_retry, when that is above 1.
     */
    private static int default_retry = 30 * 1000;//ms
    private static final int OFFSET = 2;
    /**
     * Handler on the main thread, which constructs the activity. It holds at most one pending
     * serialCheck, because every post of it is preceded by removeCallbacks.
     */
    private final Handler retryHandler = new Handler();
    // One Runnable for every serial check, so that removeCallbacks and hasCallbacks find it.
    private final Runnable serialCheck = this::getSerialInfo;
    /**
     * Runs the short tasks that build a request and add it to requestQueue, off the UI thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(); // Executor for background tasks
    // One queue carries every request of this screen; onDestroy stops its threads.
    private RequestQueue requestQueue;
    /**
     * Whether the terminal may take cards: set from the serial reply and from each card reply, and
     * forced false when NFC is off, on an error reply or on a network failure. processIntent and
     * the QR icon do nothing while it is false.
     */
    private Boolean is_activeT = false;
    /**
     * Whether the card needs a PIN, from the last card reply; MakeFCPayment unboxes it, so a card
     * reply must have set it before a charge above zero.
     */
    private Boolean isPIN;
    /**
     * True for a tag with a second record or an accepted QR code; it makes the request send
     * app_chk and makes MakeFCPayment skip the PIN prompt.
     */
    private Boolean isAPP = false;
    private Boolean sale_ok;
    /**
     * Only flips the menu button's label in ChangeMenu.
     */
    private Boolean menu_num = false;
    private CountDownTimer inactivityTimer;
    /**
     * Length of the idle countdown; when it runs out without a button press, NewSale resets the
     * screen.
     */
    private static final long INACTIVITY_DELAY = 60000;//60sec
    /**
     * Guards startInactivityTimer, so a running countdown is not started a second time.
     */
    private boolean isTimerActive = false;
    /**
     * Error codes gathered since the last serial check, duplicates allowed; updateTermStatus lists
     * each code once, in the order first added. Only the UI thread touches it.
     */
    private List<Integer> checkStatus = new ArrayList<>();
    /**
     * Null until the first scan; startQRCodeScanner makes a new one each time, and the stop calls
     * run only while isQRIconClicked is true, after one exists.
     */
    private QRCodeScannerManager qrCodeScannerManager;
    /**
     * Main-thread handler holding the pending advert, which is re-posted 5 minutes ahead on every
     * touch and resume.
     */
    private Handler mHandler = new Handler();
    private Runnable mShowAdRunnable;
    private OtpView otpView;
    private RelativeLayout PIN_input;
    private TextView infoMess;
    private ImageView langEN;
    private ImageView langBG;
    private Date last_online_Date;
    private Tag last_tag;
    /**
     * Binds the views and listeners, then starts NFC, the request queue and the first serial
     * check, in that order, since getSerialInfo's task adds to requestQueue. A tag that launched
     * the activity reaches processIntent before any serial reply, while is_activeT is still false,
     * so it is not acted on. Last, the advert is scheduled 5 minutes ahead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Prevent the screen from going to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RelativeLayout startScreen = findViewById(R.id.startScreen);
        displayEditText = findViewById(R.id.displayEditText);
        NumPad = findViewById(R.id.NumPad);
        InitMessage = findViewById(R.id.displayMessage);
        StatusDisplay = findViewById(R.id.displayStatusText);
        iconStatus = findViewById(R.id.iconStatus);
        ShowMode = findViewById(R.id.WorkingMode);
        paymentButton = findViewById(R.id.btnPayment);
        menuButton = findViewById(R.id.btnMenu);
        displayStatusIcon = findViewById(R.id.displayStatusIcon);
        Advert_main = findViewById(R.id.Advert_main);
        adImageView = findViewById(R.id.Advert_main_img);
        PIN_input = findViewById(R.id.PIN_layout);
        otpView = findViewById(R.id.otp_view);
        infoMess = findViewById(R.id.infoMessage);
        langEN = findViewById(R.id.icon_lang_en);
        langBG = findViewById(R.id.icon_lang_bg);
        QR_icon = findViewById(R.id.QR_icon);
        Nums_rows = findViewById(R.id.Nums_rows);
        barcodeScannerView = findViewById(R.id.barcode_scanner);
        row7 = findViewById(R.id.row7);

        // Each language flag saves the choice and recreates the activity, so all strings reload in
        // that language.
        langEN.setOnClickListener(view -> {
            onUserLanguageSelected("en");
        });

        langBG.setOnClickListener(view -> {
            onUserLanguageSelected("bg");
        });

        // On an active terminal the first tap starts the scanner, clearing the sale first in mode
        // 0; a second tap stops it and brings back the number rows. On an inactive terminal the
        // first tap does nothing.
        QR_icon.setOnClickListener(view -> {
            if(!isQRIconClicked && is_activeT){
                if(dev_mode == 0) {
                    NewSale();
                }
                isQRIconClicked = true;
                startQRCodeScanner();
            }else if(isQRIconClicked){
                qrCodeScannerManager.stopQRCodeScanner();
                Nums_rows.setVisibility(View.VISIBLE);
                isQRIconClicked = false;
            }
        });

        termStatus = findViewById(R.id.termStatus);
        // The status WebView becomes visible only once a page has finished loading.
        termStatus.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Make the WebView visible after the page is finished loading
                termStatus.setVisibility(View.VISIBLE);
            }
        });
        termStatus.loadUrl("file:///android_asset/connecting.html");

        // Empties the mode bar; a lookup later fills it with the card line.
        String display_msgShow = "<span style='color:white'><b></b></span>";
        ShowMode.setText(Html.fromHtml(display_msgShow, Html.FROM_HTML_MODE_COMPACT));

        //start screen
        new Handler().postDelayed(() -> {
            // The splash screen stays 2 s, then fades over 1 s and is removed from layout.
            if (startScreen != null) {
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(1000);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startScreen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startScreen.startAnimation(fadeOut);
            }
        }, 2000);

        // Toggles between the numpad and the status panel. Opening the panel stops any scan and
        // schedules one serial check default_retry ahead; closing it drops that check, resets the
        // sale and checks the serial at once.
        iconStatus.setOnClickListener(view -> {
            if (NumPad.getVisibility() == View.VISIBLE) {
                if(isQRIconClicked){
                    qrCodeScannerManager.stopQRCodeScanner();
                    isQRIconClicked = false;
                    Nums_rows.setVisibility(View.VISIBLE);
                }
                NumPad.setVisibility(View.GONE);
                InitMessage.setVisibility(View.VISIBLE);
                iconStatus.setImageResource(R.drawable.ic_close_24dp);
                retryHandler.removeCallbacks(serialCheck);
                // removeCallbacks just above leaves nothing pending, so this always posts, keeping
                // exactly one check queued.
                if (!retryHandler.hasCallbacks(serialCheck)) {
                    retryHandler.postDelayed(serialCheck, default_retry);
                }
            } else {
                retryHandler.removeCallbacks(serialCheck);
                iconStatus.setImageResource(R.drawable.ic_refresh_24dp);
                NewSale();
                getSerialInfo();
            }
        });

        numpad = new Numpad(this);
        numpad.setNumpadListener(this);

        // The payment and menu buttons are in this array too, so they pass their current label to
        // numpad.buttonPressed like any key and also restart the countdown.
        Button[] numButtons = new Button[]{
                findViewById(R.id.btnClear),
                findViewById(R.id.btnDel),
                findViewById(R.id.btnSeven),
                findViewById(R.id.btnEight),
                findViewById(R.id.btnNine),
                findViewById(R.id.btnDivide),
                findViewById(R.id.btnFour),
                findViewById(R.id.btnFive),
                findViewById(R.id.btnSix),
                findViewById(R.id.btnMultiply),
                findViewById(R.id.btnOne),
                findViewById(R.id.btnTwo),
                findViewById(R.id.btnThree),
                findViewById(R.id.btnSubtract),
                findViewById(R.id.btnZero),
                findViewById(R.id.btnDecimal),
                findViewById(R.id.btnEquals),
                findViewById(R.id.btnAdd),
                findViewById(R.id.btnNewSale),
                paymentButton,
                menuButton
        };

        // Numpad buttons restart the inactivity timer
        for (Button btn : numButtons) {
            // A press restarts the 60 s countdown, or starts it when none runs, before the key
            // reaches the numpad.
            btn.setOnClickListener(v -> {
                String buttonText = ((Button) v).getText().toString();
                if (isTimerActive) {
                    resetInactivityTimer();
                } else {
                    startInactivityTimer();
                }
                numpad.buttonPressed(buttonText);
            });
        }

        // NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Log.d(TAG, "NFC supported: " + (nfcAdapter != null));
        // With NFC present but switched off, the status panel is filled at once so it shows NFC as
        // disabled.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                updateTermStatus();
            }
        }
        // isNetworkOK is set here and again at the start of each serial check, before the panel
        // shows it.
        isNFCEnabled = (nfcAdapter != null) && nfcAdapter.isEnabled();
        isNetworkOK = isNetworkAvailable();

        // The queue must exist before getSerialInfo, whose background task adds to it.
        requestQueue = Volley.newRequestQueue(this);
        // Load the stored serial ID and key
        enc_key = SecureStorageManager.getEncKey(this);
        // The serial is read with the key loaded just above, so the key must be loaded first.
        serialNumber = SecureStorageManager.getSerialNumber(this, enc_key);
        // A missing serial or key makes the device register as "new", which getSerialInfo sends
        // without chk; a reply without an error then stores the returned serial and key.
        if ((serialNumber == null || serialNumber.isEmpty()) || (enc_key == null || enc_key.isEmpty())) {
            // If Serial ID or KEY does not exist, try to get it from the web.
            serialNumber = "new"; // Assign an ID before using it
            getSerialInfo();
            terminalName = "New Device";
            is_activeT = false;
        } else {
            // A known device checks its serial with a chk built from the stored serial and key.
            getSerialInfo();
        }

        Intent intent = getIntent();
        // A launching intent goes through processIntent, which acts only while is_activeT is true.
        if (intent != null) {
            processIntent(intent);
        }
        // Define a Runnable that shows the ad.
        mShowAdRunnable = () -> {
            // Check if the activity is in a valid state before showing the dialog or loading the image.
            if (!isFinishing() && !isDestroyed()) {
                // Falls back to the shared advert when no serial reply has given a user image.
                if (userAdvertUrl.isEmpty()) {
                    userAdvertUrl = advertUrl;
                }
                // Show advertisement if not started in 5 minutes
                Glide.with(this)
                        .load(userAdvertUrl)
                        .error(R.drawable.advert)
                        .into(adImageView);
                // The advert covers the screen until tapped; onUserInteraction also hides it on
                // any touch.
                Advert_main.setVisibility(View.VISIBLE);
                Advert_main.setOnClickListener(v -> {
                    Advert_main.setVisibility(View.GONE);
                    Advert_main.setOnClickListener(null);
                });
            }
        };

        // remove any pending ads and schedule the ad to show after 5 minutes.
        mHandler.removeCallbacks(mShowAdRunnable);
        // Removing first keeps at most one advert pending.
        mHandler.postDelayed(mShowAdRunnable, 5 * 60 * 1000); // 5 minutes
    }

    @Override
    public void updateDisplayText(String text) {
        // Method to update the EditText with the current input string
        if (displayEditText != null) {
            displayEditText.setText(text);
        }
    }

    @Override
    public void NewSale() {
        // Reset
        card_balance = "";
        card_balance2 = "";
        card_id = "";
        saleStatus = "";
        SumSale = 0;
        isAPP = false;
        tag_chk = "";
        numpad.clearInputsWrapper();
        retryHandler.removeCallbacks(serialCheck);

        if (isQRIconClicked) {
            qrCodeScannerManager.stopQRCodeScanner();
            isQRIconClicked = false;
            Nums_rows.setVisibility(View.VISIBLE);
        }

        // A default price above zero is refilled, e.g. "2.50" puts 2.5 on the numpad; empty or
        // "0.00" leaves it clear.
        if (!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice) > 0) {
            numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
        }

        // Display Reset
        String display_msgShow = "<span style='color:white'><b></b></span>";
        ShowMode.setText(Html.fromHtml(display_msgShow, Html.FROM_HTML_MODE_COMPACT));
        String display_msg = getString(R.string.msg_waitingFC);
        // Mode 1 asks for a card to pay and mode 0 for a card to check; an inactive terminal shows
        // not-available instead.
        if (dev_mode == 1) {
            display_msg = getString(R.string.msg_payFC);
        }
        if (!is_activeT) {
            display_msg = getString(R.string.msg_FC_NA);
            Glide.with(this)
                    .load(R.drawable.fc_card_error)
                    .into(displayStatusIcon);
        } else {
            Glide.with(this)
                    .load(R.drawable.fc_check_card)
                    .into(displayStatusIcon);
        }
        StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));

        // The pay button gets its bank card label and icon back and is enabled again, even after
        // MakeBankPayment disabled it for a missing POS app.
        paymentButton.setText(R.string.numpad_bankcard);
        paymentButton.setIconResource(R.drawable.mypos_logo_small);
        paymentButton.setEnabled(true);

        stopInactivityTimer();
    }

    @Override
    public void ChangeMenu() {
        if (menu_num) {
            menuButton.setText("Show Menu");
            menu_num = false;
        } else {
            menuButton.setText("Show Numpad");
            menu_num = true;
        }
    }

    /**
     * Reports whether the package "com.mypos.top" is installed: getPackageInfo throws
     * NameNotFoundException when it is not, which gives false.
     */
    public boolean isMyPOSSDKAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.mypos.top", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /**
     * Numpad callback for a bank card sale. With the POS app installed and an amount above zero,
     * MyPOSAPI.registerPOSInfo returns the terminal's details to initiatePayment; an amount of
     * zero or less just clears the input. Without the app, the pay button is relabelled and
     * disabled until NewSale resets it.
     */
    @Override
    public void MakeBankPayment(final double amount) {
        if (isQRIconClicked) {
            qrCodeScannerManager.stopQRCodeScanner();
            isQRIconClicked = false;
            Nums_rows.setVisibility(View.VISIBLE);
        }
        boolean is_POS_present = isMyPOSSDKAvailable(this);
        if (is_POS_present) {
            if (amount > 0) {
                MyPOSAPI.registerPOSInfo(this, posInfo -> initiatePayment(posInfo, amount));
            } else {
                numpad.clearInputsWrapper();
            }
        } else {
            paymentButton.setText(R.string.no_bank_pos);
            paymentButton.setIconResource(R.drawable.nopos_logo_small);
            paymentButton.setEnabled(false);
        }
    }

    // Separate method to initiate payment for better readability
    private void initiatePayment(POSInfo posInfo, double amount) {
        // Builds a myPOS payment from the registered POS details and opens the POS app's payment
        // screen with request code 1, which onActivityResult matches. The currency goes through
        // Currency.valueOf, so the POS currency name must be a constant of that enum or valueOf
        // throws. Each payment gets a fresh random UUID as foreign transaction id and serialNumber
        // as its reference.
        String tid = posInfo.getTID();
        String currencyStr = posInfo.getCurrencyName();
        String merchantName = posInfo.getMerchantData().getMerchantName();

        MyPOSPayment payment = MyPOSPayment.builder()
                .productAmount(amount)
                .currency(Currency.valueOf(currencyStr))
                .foreignTransactionId(UUID.randomUUID().toString())
                .tippingModeEnabled(false)
                .operatorCode("1234")
                .reference(serialNumber, 1)
                .mastercardSonicBranding(true)
                .visaSensoryBranding(true)
                .printMerchantReceipt(2)
                .printCustomerReceipt(2)
                .eReceiptReceiver(null)
                .build();

        MyPOSAPI.openPaymentActivity(this, payment, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    ShowPaymentStatus(getString(R.string.pos_trans_cnl));
                    return;
                }
                int status = data.getIntExtra("status", 3);
                String text = getString(R.string.pos_trans_result);
                // Replaced below only when status is 0, e.g. status 2 leaves the result text
                // followed by 2.
                ShowPaymentStatus(text + status);
                if (status == 0) {
                    boolean approved = data.getBooleanExtra("transaction_approved", false);
                    if (approved) {
                        ShowPaymentStatus(getString(R.string.pos_payment_ok));
                    } else {
                        // This is the error code that need to be shown to the operator
                        String text_err=getString(R.string.pos_payment_err);
                        String resp = data.getStringExtra("response_code");
                        ShowPaymentStatus(text_err + resp);
                    }
                }
            } else {
                ShowPaymentStatus(getString(R.string.pos_trans_cnl));
            }
        }
    }

    /**
     * Shows a POS outcome under the status label with the myPOS logo; every bank card result goes
     * through here.
     */
    public void ShowPaymentStatus(String stat) {
        String display_msg = "<b>" + getString(R.string.pos_status) + " :</b><br/>" + stat;
        StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
        Glide.with(this)
                .load(R.drawable.mypos_logo)
                .into(displayStatusIcon);
    }

    @Override
    public void MakeFCPayment(double sumS, boolean cc) {
        SumSale = sumS;
        isFC_Pay_Clicked = cc;
        // card_balance comes from the last card lookup. An empty one, as a locked card or a reply
        // without a balance leaves, counts as 0.
        if (SumSale > (card_balance.isEmpty() ? 0 : Double.parseDouble(card_balance))) {
            // In mode 0 the balance is appended to the mode bar's current text, so each refused
            // attempt adds it once more.
            if (dev_mode == 0) {
                String mess = "&nbsp;|&nbsp;<b>" + getString(R.string.msg_Balance) + ": </b>" + card_balance + " " + systemCurrency;
                ShowMode.setText(Html.fromHtml(ShowMode.getText().toString() + mess, Html.FROM_HTML_MODE_COMPACT));
            }
            String display_msg = getString(R.string.msg_sale_amount) + ": " + String.format("%.2f", SumSale) + " " + systemCurrency + "<br/><span style='color:red'>" + getString(R.string.msg_NO_Balance) + "</span>";
            StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
        } else if ((!card_max_price.isEmpty() && Double.parseDouble(card_max_price) > 0) && (Double.parseDouble(card_max_price) < SumSale)) {
            if (dev_mode == 0) {
                String mess = "&nbsp;|&nbsp;<b>" + getString(R.string.msg_Balance) + ": </b>" + card_balance + " " + systemCurrency;
                ShowMode.setText(Html.fromHtml(ShowMode.getText().toString() + mess, Html.FROM_HTML_MODE_COMPACT));
            }
            String display_msg = getString(R.string.msg_sale_amount) + ": " + String.format("%.2f", SumSale) + " " + systemCurrency + "<br/><span style='color:red'>" + getString(R.string.msg_sale_amountEx) + "</span>";
            StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
        } else if (SumSale > 0) {
            // isPIN is true only when the last reply asked for a PIN; an app card, with isAPP set,
            // is charged without one.
            if (isPIN && !isAPP) {
                NumPad.setVisibility(View.GONE);
                PIN_input.setVisibility(View.VISIBLE);
                otpView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(otpView, InputMethodManager.SHOW_IMPLICIT);
                // The listener runs once all digits are entered: it stores the PIN for getParams,
                // empties the field, hides the keyboard and the PIN view, and sends the charge.
                otpView.setOtpCompletionListener(otp -> {
                    PIN_entered = otp;
                    otpView.setText("");
                    InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm2.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                    PIN_input.setVisibility(View.GONE);
                    NumPad.setVisibility(View.VISIBLE);
                    isFC_Pay_Clicked = true;
                    sendPostRequest(tag_uid, tag_id, true);
                });
            } else {
                // With no PIN needed the charge goes out at once.
                sendPostRequest(tag_uid, tag_id, true);
            }
        }
        // The numpad resets on every path, refused or not, so after a refusal the amount must be
        // entered again.
        numpad.clearInputsWrapper();
        if (!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice) > 0) {
            numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
        }
    }

    /**
     * Registers or checks the device with the server and applies the settings it returns; it
     * returns at once when the activity is finishing. The request is built on the executor and
     * sent through Volley, and the reply, or the error after all retries, is handled on the UI
     * thread. An active reply shows the numpad and cancels scheduled checks; an inactive reply, an
     * unreadable body or a network failure records an error code and schedules the next check
     * default_retry ahead.
     */
    private void getSerialInfo() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Each serial check starts a new error list, so the panel shows only problems since this
        // check. It is cleared here on the main thread, which alone reads and adds to it.
        checkStatus.clear();
        executor.execute(() -> {
            // Refreshed off the UI thread, so the panel shows the network state as of this check.
            isNetworkOK = isNetworkAvailable();
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    assignUrl,
                    response -> runOnUiThread(() -> {
                        Log.d("myapp", "Server response received");
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // optString and optInt return the given defaults for missing keys, so
                            // a reply without active counts as inactive.
                            is_error = jsonResponse.optString("error", "");
                            // An error reply carries no valid serial or key, so those in use stay.
                            if (is_error.isEmpty()) {
                                // For a new device these replace "new" and the empty key, and are
                                // stored further down.
                                serialNumber = jsonResponse.optString("serial_id", "");
                                enc_key = jsonResponse.optString("enc_key", "");
                            }
                            String a_url = jsonResponse.optString("user", "");
                            is_activeT = jsonResponse.optInt("active", 0) == 1;

                            // Names longer than 20 characters are cut, e.g. a 24-character name
                            // keeps its first 20; an empty name shows as "None".
                            terminalName = jsonResponse.optString("name", "").isEmpty() ? "None" : jsonResponse.optString("name", "").substring(0, Math.min(jsonResponse.optString("name", "").length(), 20));
                            // Each reply overwrites these, so a reply without def_price leaves
                            // dev_defPrice empty and the numpad without a default amount.
                            dev_defPrice = jsonResponse.optString("def_price", "");
                            offline_max_price = jsonResponse.optString("off_price", "");
                            systemCurrency = jsonResponse.optString("sys_cur", "");
                            dev_mode = jsonResponse.optInt("dev_mode", 0);
                            sys_comm = jsonResponse.optInt("sys_comm", 0);
                            def_retry = jsonResponse.optInt("def_retry", 0);
                            lock_dev = jsonResponse.optInt("lock_dev", 0);

                            if (!a_url.isEmpty()) {
                                // Keeps advertUrl without its ".gif", then appends the server's
                                // user value and ".gif".
                                userAdvertUrl = advertUrl.substring(0, advertUrl.length() - 4) + a_url + ".gif";
                                // The per-user image is loaded now so the advert is ready; a
                                // failed load shows the logo instead.
                                Glide.with(this)
                                        .load(userAdvertUrl)
                                        .error(R.drawable.fc_logo)
                                        .into(adImageView);
                            }

                            // The delay is the 30 s base times def_retry, when that is above 1.
                            // With def_retry 2 it is 60 s on every reply.
                            default_retry = 30 * 1000 * Math.max(def_retry, 1);
                            // Mode 1 charges the numpad amount on tap, so it needs a default
                            // price: an empty or zero def_price sets mode 0.
                            if (dev_mode == 1 && (dev_defPrice.isEmpty() || Double.parseDouble(dev_defPrice) <= 0)) {
                                dev_mode = 0;
                            }

                            // With NFC absent or off the terminal is inactive, whatever the server
                            // said.
                            if ((nfcAdapter == null || !nfcAdapter.isEnabled())) {
                                is_activeT = false;
                            }
                            if (is_error.isEmpty()) {
                                // no_errors
                                if (enc_key.equals("renew")) {
                                    //keep current enc key
                                    enc_key = SecureStorageManager.getEncKey(MainActivity.this);
                                } else {
                                    // Stores the serial with the key, then the key itself, so the
                                    // next start loads both.
                                    SecureStorageManager.storeSerialNumber(MainActivity.this, serialNumber, enc_key);
                                    SecureStorageManager.storeEncKey(MainActivity.this, enc_key);
                                }
                            } else {
                                //show error on status screen
                                is_activeT = false;
                                // The error text takes the name's place on the panel, and code 1
                                // is recorded.
                                terminalName = is_error;
                                checkStatus.add(1);
                            }

                            // Active: records the online time, shows the numpad with the mode's
                            // prompt and default amount, drops any scheduled check and sets the
                            // info icon.
                            if (is_activeT) {
                                last_online_Date = new Date();
                                terminalMode = true;
                                InitMessage.setVisibility(View.GONE);
                                NumPad.setVisibility(View.VISIBLE);
                                String display_msg = getString(R.string.msg_waitingFC);
                                if (dev_mode == 1) {
                                    display_msg = getString(R.string.msg_payFC);
                                }
                                Glide.with(MainActivity.this)
                                        .load(R.drawable.fc_check_card)
                                        .into(displayStatusIcon);
                                StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                if (!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice) > 0) {
                                    numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
                                }
                                retryHandler.removeCallbacks(serialCheck);
                                iconStatus.setImageResource(R.drawable.ic_info_24dp);
                            } else {
                                // Inactive for any of the reasons above: code 10, the
                                // not-available prompt, and a retry default_retry ahead.
                                checkStatus.add(10);
                                InitMessage.setVisibility(View.GONE);
                                NumPad.setVisibility(View.VISIBLE);
                                String display_msg = getString(R.string.msg_FC_NA);
                                Glide.with(MainActivity.this)
                                        .load(R.drawable.fc_card_error)
                                        .into(displayStatusIcon);
                                StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                retryHandler.removeCallbacks(serialCheck);
                                if (!retryHandler.hasCallbacks(serialCheck)) {
                                    retryHandler.postDelayed(serialCheck, default_retry);
                                }
                            }
                            // Refreshes the panel with the codes recorded for this check.
                            updateTermStatus();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not JSON, such as a server error page, is a server
                            // error, and another check is scheduled.
                            checkStatus.add(1);
                            updateTermStatus();
                            retryHandler.removeCallbacks(serialCheck);
                            retryHandler.postDelayed(serialCheck, default_retry);
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        // Volley gave up after its retries: the terminal goes inactive and
                        // offline, code 2 is recorded and the next check is scheduled.
                        Log.e("myapp", "Error: " + error.toString());
                        is_activeT = false;
                        terminalMode = false;
                        InitMessage.setVisibility(View.GONE);
                        NumPad.setVisibility(View.VISIBLE);
                        // With is_activeT cleared just above, the not-available message and error
                        // icon are what show.
                        String display_msg = getString(R.string.msg_waitingFC);
                        if (dev_mode == 1) {
                            display_msg = getString(R.string.msg_payFC);
                        }
                        if (!is_activeT) {
                            display_msg = getString(R.string.msg_FC_NA);
                            Glide.with(MainActivity.this)
                                    .load(R.drawable.fc_card_error)
                                    .into(displayStatusIcon);
                        } else {
                            Glide.with(MainActivity.this)
                                    .load(R.drawable.fc_check_card)
                                    .into(displayStatusIcon);
                        }
                        StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                        checkStatus.add(2);
                        //update status icon
                        updateTermStatus();
                        retryHandler.removeCallbacks(serialCheck);
                        if (!retryHandler.hasCallbacks(serialCheck)) {
                            retryHandler.postDelayed(serialCheck, default_retry);
                        }
                    })) {
                // Checksum is computed when the request is created
                final String data = serialNumber + enc_key;
                // The checksum is a SHA-256 of serialNumber plus enc_key as they stand when the
                // request object is made on the executor thread, not when params are built.
                final String checksum = SecureStorageManager.generateSHA256Checksum(data);

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("serial_id", serialNumber);
                    params.put("app_lang", appLanguage);
                    // A "new" device has no key yet, so it is sent without chk.
                    if (!"new".equals(serialNumber)) {
                        params.put("chk", checksum);
                    }
                    return params;
                }
            };
            int socketTimeout = 10000; // 10 seconds
            // Volley raises the timeout by timeout × the multiplier after each failed try, so 0.2
            // makes each try 1.2 times longer: 10 s, then 12 s, then 14.4 s, and so on. That allows
            // up to 13 attempts, about 8 minutes, before the error listener runs.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 12, 0.2f);
            stringRequest.setRetryPolicy(policy);
            // Volley runs the request on its own threads; both listeners post their work back with
            // runOnUiThread.
            requestQueue.add(stringRequest);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            processIntent(intent);
        }
    }

    /**
     * Acts on a tapped NDEF tag while the terminal is active; the tech and tag discovered intents
     * that onResume also registers are not handled here. It reads the card id and UID, notes an
     * app check from a second record, then either charges the same card again or starts a fresh
     * lookup.
     */
    private void processIntent(Intent intent) {
        if (is_activeT) {
            // Each tap starts with no app check; only a second record sets it again.
            isAPP = false;
            tag_chk = "";
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                last_tag = tag;
                if (tag != null) {
                    // The UID comes from the Tag object, while the card id needs a connection to
                    // read the NDEF message.
                    String uid = bytesToHexString(tag.getId());
                    String tag_id_in = readNfcTag(tag);
                    tag_id = tag_id_in;
                    tag_uid = uid;

                    if (isQRIconClicked) {
                        qrCodeScannerManager.stopQRCodeScanner();
                        isQRIconClicked = false;
                        Nums_rows.setVisibility(View.VISIBLE);
                    }
                    Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (rawMessages != null) {
                        // The extras hold the messages the system read when it discovered the tag;
                        // only the first message is used.
                        NdefMessage[] messages = new NdefMessage[rawMessages.length];
                        for (int i = 0; i < rawMessages.length; i++) {
                            messages[i] = (NdefMessage) rawMessages[i];
                        }
                        // records of the first message
                        NdefMessage ndefMessage = messages[0];
                        NdefRecord[] records = ndefMessage.getRecords();

                        // A second record marks a card from an app, which is then charged without
                        // a PIN.
                        if(records.length > 1) {
                            // second record holds the app check value
                            tag_chk = new String(records[1].getPayload()).substring(3);
                            isAPP = true;
                        }
                    }

                    // A tag whose id could not be read is ignored.
                    if (tag_id_in != null) {
                        // The card just looked up, tapped again with an amount entered and no app
                        // check, is charged at once without a new lookup, e.g. lookup shows card
                        // 345678, the operator types 5, a second tap calls MakeFCPayment(5).
                        if (Objects.equals(card_id, tag_id) && numpad.getAmount() > 0 && !isAPP) {
                            MakeFCPayment(numpad.getAmount(), false);
                        } else {
                            // Otherwise a new lookup starts: mode 0 clears the amount and refills
                            // the default, while mode 1 keeps the typed amount for the charge that
                            // follows the lookup.
                            if (dev_mode == 0) {
                                numpad.clearInputsWrapper();
                                if (!dev_defPrice.isEmpty() && Double.parseDouble(dev_defPrice) > 0) {
                                    numpad.setDefaultNumber(Double.parseDouble(dev_defPrice));
                                }
                            }
                            PIN_entered = "";
                            retryHandler.removeCallbacks(serialCheck);
                            // Mode 1 with no amount ignores the tap; mode 0 always looks the card
                            // up.
                            if (dev_mode == 0 || (numpad.getAmount() > 0)) {
                                sendPostRequest(uid, tag_id_in, false);
                            }
                        }
                    }

                } else {
                    Log.d("NFC :", "tag is null");
                }
            }
        }
    }

    /**
     * Connects to the tag and reads the first record of its NDEF message as "id|encrypted
     * balance". It returns the id cut to its last six characters, or null when the tag has no
     * NDEF, the message has no records or the read throws. A second field is decrypted into
     * card_balance2 with the company name string. Example: "00012345678|x" gives "345678", while
     * "1234|x" gives "1234".
     */
    private String readNfcTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        String card_id = null;
        if (ndef != null) {
            // The tag is closed on every path, including a failed read.
            try (ndef) {
                ndef.connect();
                NdefMessage ndefMessage = ndef.getNdefMessage();
                NdefRecord[] records = ndefMessage.getRecords();
                if (records.length > 0) {
                    byte[] payload = records[0].getPayload();
                    // skip the status byte and the two-letter language code
                    String text1 = new String(payload, 3, payload.length - 3, StandardCharsets.UTF_8);
                    // The pipe is escaped because split takes a regex, where a bare | would split
                    // between every character.
                    String[] parts = text1.split("\\|");
                    if(parts.length > 0) {
                        card_id = parts[0];
                        if(parts.length > 1) {
                            card_balance2 = SecureStorageManager.decryptCard(parts[1],getString(R.string.company_name));
                        }
                        if(card_id.length() > 6){
                            // grab last 6 digits
                            card_id = card_id.substring(Math.max(0, card_id.length() - 6));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("NFC Read Error", e.toString());
            }
        }
        return card_id;
    }

    /**
     * Two uppercase hex digits per byte, negative bytes included, e.g. {0x04, (byte) 0xA1} gives
     * "04A1"; an empty array gives "".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    /**
     * Posts the card for a lookup, or for a charge when sale is true, after showing a checking
     * message. On the UI thread, a body containing ERR or not parsing as JSON is a processing
     * error (code 3), an inactive terminal is code 6 and a card id that does not match the tag is
     * code 5. A matched charge shows paid or refused; a matched lookup shows the card or, in mode
     * 1, charges at once. A network failure resets the sale and runs the serial check again.
     */
    private void sendPostRequest(String uid, String tag_id, Boolean sale) {
        String display_check = "<span style='color:lime'>" + getString(R.string.msg_check_card) + "</span>";
        StatusDisplay.setText(Html.fromHtml(display_check, Html.FROM_HTML_MODE_COMPACT));
        Glide.with(this)
                .load(R.drawable.card)
                .into(displayStatusIcon);

        // Use an ExecutorService to run background tasks
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url,
                    response -> runOnUiThread(() -> {
                        Log.d("myapp", "Server response: " + response);
                        // ERR anywhere in the body counts, and the test runs before any JSON
                        // parsing.
                        if (response.contains("ERR")) {
                            String display_err = "<span style='color:red'>" + getString(R.string.msg_procc_err) + "</span>";
                            Glide.with(this)
                                    .load(R.drawable.fc_card_error)
                                    .into(displayStatusIcon);
                            StatusDisplay.setText(Html.fromHtml(display_err, Html.FROM_HTML_MODE_COMPACT));
                            stat_chg_bg(false);
                            startInactivityTimer();

                            // error code 3
                            checkStatus.add(3);
                            //update status icon
                            updateTermStatus();
                        } else {
                            try {
                                String display_msg;
                                JSONObject jsonResponse = new JSONObject(response);
                                // Every card reply refreshes the terminal state, balance, card cap
                                // and PIN need that MakeFCPayment relies on.
                                is_activeT = jsonResponse.optInt("active", 0) == 1;
                                card_balance = jsonResponse.optString("balance", "");
                                card_id = jsonResponse.optString("card_id", "");
                                sale_ok = jsonResponse.optInt("sale_ok", 0) == 1;
                                saleStatus = jsonResponse.optString("status", "");
                                user_lock = jsonResponse.optInt("isLock", 0);
                                isPIN = jsonResponse.optInt("isPIN", 0) == 1;
                                card_max_price = jsonResponse.optString("max_price", "");
                                // The reply's card id is encrypted with enc_key; once decrypted it
                                // must equal the tag id that was sent.
                                card_id = SecureStorageManager.decryptString(card_id, enc_key);

                                if (!is_activeT) {
                                    //error code 6
                                    checkStatus.add(6);
                                    //update status icon
                                    updateTermStatus();
                                    display_msg = "<span style='color:red'>" + getString(R.string.msg_Tdis) + "</span>";
                                    Glide.with(this)
                                            .load(R.drawable.device_error)
                                            .into(displayStatusIcon);
                                    StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                    stat_chg_bg(false);
                                    // The pay button stays disabled until NewSale enables it
                                    // again.
                                    paymentButton.setEnabled(false);
                                    startInactivityTimer();
                                } else {
                                    // Null, empty or a different id all mean the server's card is
                                    // not the one tapped.
                                    if (card_id == null || card_id.isEmpty() || !card_id.equals(tag_id)) {
                                        display_msg = "<span style='color:red'>" + getString(R.string.msg_card_err) + "</span>";
                                        StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                        Glide.with(this)
                                                .load(R.drawable.fc_card_error)
                                                .into(displayStatusIcon);
                                        checkStatus.add(5);
                                        //update status icon
                                        updateTermStatus();
                                        stat_chg_bg(false);
                                        paymentButton.setEnabled(false);
                                        startInactivityTimer();
                                    } else {
                                        // A matched card marks the terminal as online.
                                        last_online_Date = new Date();
                                        terminalMode = true;
                                        if (sale) {
                                            if (sale_ok) {
                                                // SumSale still holds the charged amount here, e.g.
                                                // 12.5 shows as 12.50.
                                                display_msg = "<b>" + getString(R.string.msg_paid_amount) + ": </b>" + String.format("%.2f", SumSale) + " " + systemCurrency;
                                                if (dev_mode == 0) {
                                                    display_msg = display_msg + "<br/><b>" + getString(R.string.msg_newBalance) + ": </b>" + card_balance + " " + systemCurrency;
                                                } else {
                                                    display_msg = display_msg + "<br/><b>" + getString(R.string.msg_app_name) + " : " + card_id + "</b>";
                                                }
                                                StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                                Glide.with(this)
                                                        .load(R.drawable.paid)
                                                        .into(displayStatusIcon);
                                                // Logging reads SumSale, so it runs before SumSale
                                                // is zeroed below.
                                                if(sys_comm==564){
                                                    // record uid to sync logs
                                                    clearLogSales(false);//old logs if more than 30 days
                                                    // tag_id here is the parameter, the id sent with
                                                    // this charge.
                                                    log_SaleInfo(tag_id,String.valueOf(SumSale));
                                                }else if(sys_comm ==335){
                                                    // clear all logs from memory
                                                    clearLogSales(true);
                                                }
                                                // Zeroing SumSale after logging leaves no amount
                                                // behind for the next request.
                                                SumSale = 0;
                                                numpad.clearInputsWrapper();
                                                stat_chg_bg(true);
                                                paymentButton.setText(getString(R.string.btnPaid));
                                                paymentButton.setEnabled(false);
                                            } else {
                                                // A refused charge shows the server's status text
                                                // under the refusal message.
                                                checkStatus.add(4);
                                                //update status icon
                                                updateTermStatus();
                                                display_msg = "<b>" + getString(R.string.msg_sprocc_err) + "</b><br/>" + saleStatus;
                                                StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                                Glide.with(this)
                                                        .load(R.drawable.fc_card_error)
                                                        .into(displayStatusIcon);
                                                paymentButton.setEnabled(false);
                                            }
                                        } else {
                                            // A lock value of 2 sets saleStatus, so the branches
                                            // below treat the card as blocked and show that text.
                                            if(user_lock == 2){
                                                saleStatus = "<span style='color:red'>" + getString(R.string.msg_card_not_acc) + "</span>";
                                                card_balance = "";
                                                card_balance2 = "";
                                                Glide.with(this)
                                                        .load(R.drawable.fc_card_error)
                                                        .into(displayStatusIcon);
                                            }
                                            // Mode 0: with no status, the card line and balance
                                            // show and the pay button becomes the card pay button;
                                            // with a status, the button is disabled, the card line
                                            // cleared and only the status shown.
                                            if (dev_mode == 0) {
                                                display_msg = "<span style='color:white'><b>" + getString(R.string.msg_app_name) + " : " + card_id + "</b></span>";
                                                String mess = (card_balance.isEmpty() ? "" : "<b>" + getString(R.string.msg_Balance) + ": </b>" + card_balance + " " + systemCurrency) + saleStatus;
                                                if (!saleStatus.isEmpty()) {
                                                    //disable payment button
                                                    paymentButton.setEnabled(false);
                                                    stat_chg_bg(false);
                                                    // error code 5
                                                    checkStatus.add(5);
                                                    //update status icon
                                                    updateTermStatus();
                                                    mess = saleStatus;
                                                    // clear the card line in the mode bar
                                                    display_msg = "";
                                                } else {
                                                    stat_chg_bg(true);
                                                    //enable card pay
                                                    paymentButton.setText(getString(R.string.numpad_festcard));
                                                    paymentButton.setIconResource(R.drawable.fc_logo_small);
                                                    paymentButton.setEnabled(true);
                                                }
                                                ShowMode.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                                StatusDisplay.setText(Html.fromHtml(mess, Html.FROM_HTML_MODE_COMPACT));
                                            } else {
                                                // Mode 1: a status is shown as an error; otherwise
                                                // the typed amount is charged at once through
                                                // MakeFCPayment, which checks the balance and cap
                                                // just received.
                                                if (!saleStatus.isEmpty()) {
                                                    display_msg = saleStatus;
                                                    StatusDisplay.setText(Html.fromHtml(display_msg, Html.FROM_HTML_MODE_COMPACT));
                                                    Glide.with(this)
                                                            .load(R.drawable.fc_card_error)
                                                            .into(displayStatusIcon);
                                                    checkStatus.add(5);
                                                    //update status icon
                                                    updateTermStatus();
                                                } else {
                                                    MakeFCPayment(numpad.getAmount(), false);
                                                }
                                            }
                                        }
                                        // Every matched reply starts the idle countdown if none is
                                        // running.
                                        startInactivityTimer();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not JSON is a processing error, as an "ERR" reply is.
                                StatusDisplay.setText(Html.fromHtml("<span style='color:red'>" + getString(R.string.msg_procc_err) + "</span>", Html.FROM_HTML_MODE_COMPACT));
                                checkStatus.add(3);
                                updateTermStatus();
                                startInactivityTimer();
                            }
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        // A failed card request sends the terminal back to the serial check: code
                        // 7, a reset sale, the status panel shown and a new getSerialInfo.
                        Log.e("myapp", "Error: " + error.toString());
                        is_activeT = false;
                        terminalMode = false;
                        checkStatus.add(7);
                        //update status icon
                        updateTermStatus();
                        NewSale();
                        NumPad.setVisibility(View.GONE);
                        InitMessage.setVisibility(View.VISIBLE);
                        getSerialInfo();
                    })) {
                // Checksum is computed when the request is created
                final String data = serialNumber + enc_key;
                // As in getSerialInfo, the checksum uses serialNumber and enc_key as they are when
                // the request is made on the executor thread.
                final String checksum = SecureStorageManager.generateSHA256Checksum(data);

                @Override
                protected Map<String, String> getParams() {
                    // getParams runs when Volley sends the request, so SumSale, isAPP, tag_chk and
                    // PIN_entered are read at that moment.
                    Map<String, String> params = new HashMap<>();
                    // Card id and UID are encrypted with enc_key and URL-encoded as UTF-8, a
                    // standard charset, so the exception branches are not reached.
                    String card_id_enc = SecureStorageManager.encryptString(tag_id, enc_key);
                    try {
                        params.put("card_id", URLEncoder.encode(card_id_enc, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    String UID_enc = SecureStorageManager.encryptString(uid, enc_key);
                    try {
                        params.put("UID", URLEncoder.encode(UID_enc, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    params.put("dID", serialNumber);
                    params.put("chk", checksum);
                    params.put("app_lang", appLanguage);

                    // Only a charge carries sum_sale, e.g. String.valueOf(12.5) gives "12.5".
                    if (sale) {
                        params.put("sum_sale", String.valueOf(SumSale));
                    }
                    if (isAPP) {
                        params.put("app_chk", tag_chk);
                    }
                    // The PIN is sent only after the OTP listener has filled it in. processIntent
                    // and setScannedTagId clear it before every new lookup.
                    if (!PIN_entered.isEmpty()) {
                        String PIN_enc = SecureStorageManager.encryptString(PIN_entered, enc_key);
                        try {
                            params.put("PIN", URLEncoder.encode(PIN_enc, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return params;
                }
            };
            requestQueue.add(stringRequest);
        });
    }

    /**
     * Disables foreground dispatch, which Android requires to happen while pausing, lets the
     * screen sleep and stops the advert timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        //allows screen to sleep
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stop the ad timer when the activity is not in the foreground.
        mHandler.removeCallbacks(mShowAdRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prevent the screen from going to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (nfcAdapter != null) {
            // Check if NFC is enabled
            if (!nfcAdapter.isEnabled()) {
                showNFCEnableDialog();
                updateTermStatus();
            }

            // Enable NFC foreground dispatch
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the system add the tag extras to the intent, and SINGLE_TOP
            // delivers it to onNewIntent of the running instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            IntentFilter[] intentFilters = new IntentFilter[3];

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // The wildcard type lets NDEF tags of any MIME type match.
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            intentFilters[0] = ndef;
            intentFilters[1] = techDetected;
            intentFilters[2] = tagDetected;
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
        if (Advert_main != null) {
            Advert_main.setVisibility(View.GONE);
        }
        mHandler.removeCallbacks(mShowAdRunnable);
        mHandler.postDelayed(mShowAdRunnable, 5 * 60 * 1000); // 5 minutes
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Hide the ad and restart its timer
        Advert_main.setVisibility(View.GONE);
        mHandler.removeCallbacks(mShowAdRunnable);
        mHandler.postDelayed(mShowAdRunnable, 5 * 60 * 1000); // 5 minutes
    }

    /**
     * True only when the active network uses Wi-Fi, cellular or Ethernet; it does not test whether
     * the server can be reached.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds both status displays from current fields: a WebView table with the name, network,
     * terminal and NFC state, and the info text listing each code in checkStatus once. No network
     * adds code 8 and NFC off adds code 9. Sales totals from the log are added when today's or the
     * 30-day total is above zero, and the status icon is reset to info.
     */
    protected void updateTermStatus() {

        // Determine the status of various components of the app
        isNFCEnabled = (nfcAdapter != null) && nfcAdapter.isEnabled();

        // Terminal state reads disabled unless is_activeT is true.
        String info_Status =  "<span style='color:red'>" + getString(R.string.status_disabled) + "</span>";
        String NFC_Status =  "<span style='color:lime'> OK </span>";
        if (nfcAdapter == null) {
            NFC_Status = "<span style='color:red'>N/A </span>";
        } else if (!isNFCEnabled) {
            NFC_Status =  "<span style='color:red'>" + getString(R.string.status_disabled) + " </span>";
        }
        String NET_Status =  "<span style='color:lime'> OK </span>";
        if (!isNetworkOK) {
            NET_Status =  "<span style='color:red'> NO </span>";
        }

        if (is_activeT) {
            info_Status = "<span style='color:lime'>" + getString(R.string.status_enabled) + "</span>";
        }

        // Construct the HTML string for terminal status
        String termStatus_html = "<html><head><style>" +
                "body {background-color:black;font-size:11px;color:white;" +
                "margin:0;padding:0;display:flex;justify-content:center;}" +
                "table {width:90%;border-collapse:collapse;}" +
                "td {padding:0;font-size:11px;}" +
                "td:first-child {padding-right:30px;}" + // Space between first and second column
                "</style></head>" +
                "<body><table><tr><td>" +
                getString(R.string.status_name)+": " + terminalName + "</td><td>" + getString(R.string.status_net)+ ": " + NET_Status +
                "</td></tr><tr><td>" +
                getString(R.string.status_info)+": " + info_Status + "</td><td>NFC: " + NFC_Status +
                "</td></tr></table></body></html>";

        // Load the constructed HTML into the WebView
        termStatus.loadData(termStatus_html, "text/html", "UTF-8");
        // Each call adds 8 and 9 again while the problem lasts; the duplicate filter below lists
        // them once.
        if (!isNetworkOK) {
            checkStatus.add(8);
        }
        if (!isNFCEnabled) {
            checkStatus.add(9);
        }
        StringBuilder filteredString = new StringBuilder();
        // A red cross heads the list when any code is recorded, a green tick when none.
        if (!checkStatus.isEmpty()) {
            filteredString.append("<span style='color:red'>✗ </span><b><u>").append(getString(R.string.status_sys_info)).append(":</u></b><br/>");
        }else{
            filteredString.append("<span style='color:lime'>✓ </span><b><u>").append(getString(R.string.status_sys_info)).append(":</u></b><br/>");
        }
        // List each error code once
        Set<Integer> seenErrors = new HashSet<>();
        // Set.add returns false for a code already listed, e.g. [10, 8, 10, 9] lists 10, 8, 9.
        for (int errorStatus : checkStatus) {
            if (seenErrors.add(errorStatus)) { // Add to set if not already present
                String errorText = convertNumberToText(errorStatus);
                filteredString.append("<br/><span style='color:red'>✗ </span>").append(errorText);
            }
        }
        if (checkStatus.isEmpty()) {
            filteredString.append("<br/><span style='color:lime'>✓ </span>").append(getString(R.string.status_no_err));
        }
        filteredString.append("<br/><br/><div style='text-align:center'>↻ ").append(getString(R.string.status_restart)).append("</div ><br/>");
        // Totals are recomputed from SharedPreferences on every refresh.
        Pair<Pair<Double, Integer>, Pair<Double, Integer>> result = calcLogSales();
        Pair<Double, Integer> todaySales = result.first;
        double todaySumSale = todaySales.first;
        int todaySaleCount = todaySales.second;
        Pair<Double, Integer> monthSales = result.second;
        double monthSumSale = monthSales.first;
        int monthSaleCount = monthSales.second;
        // Left out when both totals are zero, as with an empty log.
        if(todaySumSale > 0 || monthSumSale > 0){
            filteredString.append("<br/><div style='text-align:center'>").append(
                    getString(R.string.sysinfo_today)
            ).append(": ").append(todaySaleCount).append("<br/>").append(
                    getString(R.string.sysinfo_todayA)
            ).append(": ").append(String.format("%.2f", todaySumSale)).append(" ").append(systemCurrency).append("<br/><br/>").append(
                    getString(R.string.sysinfo_month)
            ).append(": ").append(monthSaleCount).append("<br/>").append(
                    getString(R.string.sysinfo_monthA)
            ).append(": ").append(String.format("%.2f", monthSumSale)).append(" ").append(systemCurrency).append("</div >");
        }
        // Set the filtered text to TextView
        infoMess.setText(Html.fromHtml(filteredString.toString(), Html.FROM_HTML_MODE_LEGACY));
        //set default icon
        iconStatus.setImageResource(R.drawable.ic_info_24dp);
    }


    /**
     * Starts a 60 s countdown if none is running; ticks do nothing and the end resets the sale
     * through NewSale. A running countdown is left as it is, so resetInactivityTimer is used to
     * restart one.
     */
    private void startInactivityTimer() {
        // Check if the timer is already active
        if (!isTimerActive) {
            isTimerActive = true;
            inactivityTimer = new CountDownTimer(INACTIVITY_DELAY, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    NewSale();
                    // Set the flag to indicate that the timer is no longer active
                    isTimerActive = false;
                }
            }.start();
        }
    }

    /**
     * Cancels the running countdown, if any, and starts a full 60 s one.
     */
    private void resetInactivityTimer() {
        if(inactivityTimer != null) {
            inactivityTimer.cancel();
            isTimerActive = false;
        }
        startInactivityTimer();
    }

    /**
     * Cancels and forgets the countdown; NewSale calls it, including from the countdown's own end.
     */
    private void stopInactivityTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
            isTimerActive = false;
        }
    }

    /**
     * Maps an error code to its message: 1 error or unreadable serial reply, 2 serial request
     * failed, 3 card processing error, 4 charge refused, 5 card mismatch or blocked, 6 terminal
     * disabled, 7 card request failed, 8 no network, 9 NFC off, 10 terminal inactive. Any other
     * number gives the eleventh message.
     */
    private String convertNumberToText(int number) {
        return switch (number) {
            case 1 -> getString(R.string.msg_err1);
            case 2 -> getString(R.string.msg_err2);
            case 3 -> getString(R.string.msg_err3);
            case 4 -> getString(R.string.msg_err4);
            case 5 -> getString(R.string.msg_err5);
            case 6 -> getString(R.string.msg_err6);
            case 7 -> getString(R.string.msg_err7);
            case 8 -> getString(R.string.msg_err8);
            case 9 -> getString(R.string.msg_err9);
            case 10 -> getString(R.string.msg_err10);
            default -> getString(R.string.msg_err11);
        };
    }

    /**
     * Asks to turn NFC on; the dialog is not cancelable, so a button must be pressed. Yes opens
     * the NFC settings, and coming back runs onResume, which asks again if NFC is still off.
     */
    private void showNFCEnableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_NFC))
                .setPositiveButton(getString(R.string.alert_yes), (dialog, id) -> {
                    // User clicked Yes button
                    // Open NFC settings to enable NFC
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                })
                .setNegativeButton(getString(R.string.alert_no), (dialog, id) -> {
                    // User cancelled the dialog
                })
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Appends a sale at slot counter and advances the counter. The tag id is stored encrypted with
     * enc_key, the amount as given, the time in milliseconds and tmode from terminalMode. Example:
     * counter 4 writes tag_id_4, sum_sale_4, date_4 and tmode_4 and stores 5; apply writes in the
     * background.
     */
    private void log_SaleInfo(String tag_id, String sum_sale) {

        // Get the SharedPreferences object
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Get the current counter value
        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);
        tag_id = SecureStorageManager.encryptString(tag_id, enc_key);

        // Create unique keys for each entry based on the counter
        String tagIdKey = "tag_id_" + counter;
        String sumSaleKey = "sum_sale_" + counter;
        String dateKey = "date_" + counter;
        String tModeKey = "tmode_" + counter;

        // Get the current date and time
        Date currentDate = new Date();

        // Increment the counter for the next entry
        editor.putInt(KEY_COUNTER, counter + 1);

        // Save the tag ID and sum sale data to SharedPreferences
        editor.putString(tagIdKey, tag_id);
        editor.putString(sumSaleKey, sum_sale);
        editor.putLong(dateKey, currentDate.getTime());
        editor.putString(tModeKey, terminalMode ? "1" : "0");

        // Apply changes
        editor.apply();
    }

    /**
     * Removes sale slots: all of them, with counter reset to 0, when doAll is true, otherwise
     * those dated more than 30 days ago, leaving counter as is. Example: a slot dated 31 days ago
     * is removed, one from yesterday kept. Removed slots later read as date 0, so calcLogSales
     * skips them and repeat calls remove them again with no effect.
     */
    private void clearLogSales(boolean doAll) {
        int i;
        // Get the SharedPreferences object
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Get the current counter value
        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);
        // Calculate the date threshold for keeping sales, 30 days
        long thirtyDaysAgo = doAll ? Long.MAX_VALUE : System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        // Iterate through all sales entries
        for (i = 0; i < counter; i++) {
            String dateKey = "date_" + i;
            long saleDate = sharedPreferences.getLong(dateKey, 0);
            // If the sale is older than 30 days or we want to clear all entries
            if (doAll || saleDate < thirtyDaysAgo) {
                // Create unique keys for each entry based on the counter
                String tagIdKey = "tag_id_" + i;
                String sumSaleKey = "sum_sale_" + i;
                String tModeKey = "tmode_" + i;
                // Remove the entire entry from SharedPreferences
                editor.remove(tagIdKey);
                editor.remove(sumSaleKey);
                editor.remove(dateKey);
                editor.remove(tModeKey);
            }
        }
        if(doAll){
            // reset counter to 0
            editor.putInt(KEY_COUNTER, 0);
        }
        editor.apply();
    }

    /**
     * Walks the sale slots and, for each one logged with tmode "1", puts its tag id, amount, date
     * and tmode into the returned object. Removed slots have no tmode and are skipped.
     */
    private JSONObject get_unsend_logSales() {
        int i;
        JSONObject jsonObj = new JSONObject();
        // Get the SharedPreferences object
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // Get the current counter value
        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);
        // Iterate through all sales entries
        for (i = 0; i < counter; i++) {
            // Create unique keys for each entry based on the counter
            String tagIdKey = "tag_id_" + i;
            String sumSaleKey = "sum_sale_" + i;
            String dateKey = "date_" + i;
            String tModeKey = "tmode_" + i;
            // Retrieve the data from SharedPreferences
            String tagId = sharedPreferences.getString(tagIdKey, null);
            String sumSale = sharedPreferences.getString(sumSaleKey, null);
            long saleDate = sharedPreferences.getLong(dateKey, 0);
            String tMode = sharedPreferences.getString(tModeKey, null);
            // If sale was in online mode
            if("1".equals(tMode)){
                // Add the data to the JSON object
                try {
                    jsonObj.put("tag_id",tagId);
                    jsonObj.put("sum_sale",sumSale);
                    jsonObj.put("date",saleDate);
                    jsonObj.put("tmode",tMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObj;
    }
    /**
     * Sums the logged sales into today's total and count, since local midnight, and the last 30
     * days' total and count. Removed slots default to date 0 and amount "0", so they are not
     * counted. Example: 5.00 today and 3.00 ten days ago give (5.0, 1) and (8.0, 2).
     */
    private Pair<Pair<Double, Integer>, Pair<Double, Integer>> calcLogSales() {
        // Get the SharedPreferences object
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // Get the current counter value
        int counter = sharedPreferences.getInt(KEY_COUNTER, 0);
        // Initialize variables
        double totalSumSaleMonth = 0;
        int saleCountMonth = 0;
        double totalSumSaleToday = 0;
        int saleCountToday = 0;
        // Get timestamps for calculations
        long startOfDay = getStartOfDayInMillis();
        long thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
        // Iterate through all sales entries
        for (int i = 0; i < counter; i++) {
            String dateKey = "date_" + i;
            String sumSaleKey = "sum_sale_" + i;
            // Retrieve the data from SharedPreferences
            long saleDate = sharedPreferences.getLong(dateKey, 0);
            String sumSaleStr = sharedPreferences.getString(sumSaleKey, "0"); // Default to "0" if null
            // Convert string to double
            double sumSale = Double.parseDouble(sumSaleStr);
            // Calculate sums and counts based on sale date
            if (saleDate >= startOfDay) {
                totalSumSaleToday += sumSale;
                saleCountToday++;
            }
            if (saleDate >= thirtyDaysAgo) {
                totalSumSaleMonth += sumSale;
                saleCountMonth++;
            }
        }
        // Prepare the result pairs
        Pair<Double, Integer> todayResult = new Pair<>(totalSumSaleToday, saleCountToday);
        Pair<Double, Integer> monthResult = new Pair<>(totalSumSaleMonth, saleCountMonth);
        // Return a pair of today's result and month's result
        return new Pair<>(todayResult, monthResult);
    }

    /**
     * Midnight at the start of today in the device's time zone, in milliseconds.
     */
    private long getStartOfDayInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
/*
* LANGUAGE
* */
    private static final String PREF_LANGUAGE_KEY = "LANGUAGE_KEY";

    /**
     * Returns a context whose resources use the given language and also makes it the default
     * Locale; an empty key returns the context unchanged.
     */
    private Context updateLocale(Context context, String languageKey) {
        if (!TextUtils.isEmpty(languageKey)) {
            Locale locale = new Locale(languageKey);
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        return context;
    }

    /**
     * Stores the chosen language in the same preference file as the sale log, under its own key.
     */
    public static void saveLanguagePreference(Context context, String languageKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_LANGUAGE_KEY, languageKey);
        editor.apply();
    }

    /**
     * Returns the saved language, or an empty string when none has been chosen.
     */
    public static String loadLanguagePreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_LANGUAGE_KEY, "");
    }

    /**
     * Saves the choice and recreates the activity, so attachBaseContext of the new instance
     * applies it; static fields such as default_retry carry over.
     */
    public void onUserLanguageSelected(String languageCode) {
        saveLanguagePreference(this, languageCode);
        appLanguage = languageCode;
        recreate();
    }

    /**
     * Applying the locale here, before any resource is read, makes every getString use the chosen
     * language. The saved choice is also the app_lang sent to the server.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // An empty saved value keeps the field's default of "en" for the server and leaves the
        // locale as the system's.
        String language = loadLanguagePreference(newBase);
        appLanguage = TextUtils.isEmpty(language) ? appLanguage : language;
        super.attachBaseContext(updateLocale(newBase, language));
    }

    /**
     * Drops the pending ad, serial check and idle countdown so none runs against a destroyed activity,
     * and stops the request queue's threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove any pending callbacks to avoid memory leaks.
        mHandler.removeCallbacks(mShowAdRunnable);
        retryHandler.removeCallbacks(serialCheck);
        stopInactivityTimer();
        requestQueue.stop();
    }
/*
* QR CODE SCANNER
* */
    private void startQRCodeScanner() {
        // Hides the number rows while the camera view is in use; a new manager is made each time,
        // with setScannedTagId as its result callback.
        Nums_rows.setVisibility(View.GONE);
        qrCodeScannerManager = new QRCodeScannerManager(this, barcodeScannerView, this::setScannedTagId);
        qrCodeScannerManager.startScanner();
    }

    /**
     * The scanner's interface result takes the same path as the callback.
     */
    @Override
    public void onQRCodeScanned(String qrCodeResult) {
        // Handle the QR code result in your MainActivity
        setScannedTagId(qrCodeResult);
    }

    /**
     * Checks a scanned code and, when valid, looks the card up as an app card. A code of three |
     * fields with a middle of six letters or digits gives the time, id and check, e.g.
     * "12:30:05|AB12CD|k" gives id AB12CD and check k. Any other code is cut to its last six
     * characters but has no time, so it is rejected. The device vibrates for 50 ms either way.
     */
    public void setScannedTagId(String qrCodeResult) {
        isAPP = false;
        tag_chk = "";
        retryHandler.removeCallbacks(serialCheck);
        Nums_rows.setVisibility(View.VISIBLE);
        String timeIn = "";
        String[] options = qrCodeResult.split("\\|");

        if (options.length == 3 && options[1].matches("[a-zA-Z0-9]{6}")) {
            qrCodeResult = options[1];
            tag_chk = options[2];
            timeIn = options[0];//time
        } else {
            qrCodeResult = qrCodeResult.substring(Math.max(0, qrCodeResult.length() - 6));
        }

        isQRIconClicked = false;
        // An id that is not six letters or digits, a missing time or one outside isValidTime's
        // window shows the QR error and disables the pay button.
        if (!qrCodeResult.matches("[a-zA-Z0-9]{6}") || timeIn.isEmpty() || !isValidTime(timeIn)) {
            String display_Err = "<b>" + getString(R.string.msg_errQR) + "</b><br/>";
            StatusDisplay.setText(Html.fromHtml(display_Err, Html.FROM_HTML_MODE_COMPACT));
            Glide.with(this)
                    .load(R.drawable.fc_card_error)
                    .into(displayStatusIcon);
            paymentButton.setEnabled(false);
        } else {
            // A QR card has an empty UID, and isAPP makes the lookup send app_chk and the charge
            // skip the PIN.
            scannedTagId = qrCodeResult;
            tag_uid = "";
            tag_id = scannedTagId;
            isAPP = true;
            PIN_entered = "";
            sendPostRequest(tag_uid, scannedTagId, false);
        }

        // Provide haptic feedback (vibrate)
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)); // 50ms vibration
        }
    }
    /**
     * Checks only the time of day, ignoring the date. toMinutes truncates, so a stamp 1 min 59 s
     * old gives 1 and passes, while 2 min 0 s gives 2 and fails. A stamp a minute or more ahead of
     * now counts as almost a day old and fails, while one from just before midnight still passes
     * just after it. An unparsable time returns false.
     */
    private boolean isValidTime(String scannedTime) {
        try {
            LocalTime scannedLocalTime = LocalTime.parse(scannedTime, DateTimeFormatter.ofPattern("HH:mm:ss"));
            // The minutes since the scanned time, counted around the clock.
            long diff = Math.floorMod(Duration.between(scannedLocalTime, LocalTime.now()).toMinutes(), 24 * 60);
            return diff <= 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Flashes row7 for 200 ms with one of two borders, the first for success and the second for
     * failure, then restores the background it had when called.
     */
    private void stat_chg_bg(boolean stat_ok) {
        stat_origBackg = row7.getBackground();
        if (stat_ok) {
            row7.setBackgroundResource(R.drawable.edit_text_border2);
        } else {
            row7.setBackgroundResource(R.drawable.edit_text_border3);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Change back to original background
                row7.setBackground(stat_origBackg);
            }
        }, 200); // 200 ms
    }
    /**
     * Writes "id|encrypted balance" to the tag as one English text record, reads it back and
     * returns true only when the first record is a text record holding exactly that text. No NDEF
     * support, a failed write or read, or a mismatch gives false, and an opened connection is
     * closed on every path.
     */
    private boolean save_Sale_2card(String tag_id2, String balance, Tag tag) {
        balance = SecureStorageManager.encryptCard(balance,getString(R.string.company_name));

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();

                NdefRecord textRecord = NdefRecord.createTextRecord("en",tag_id2 + "|" +  balance);

                NdefMessage ndefMessage = new NdefMessage(textRecord);
                ndef.writeNdefMessage(ndefMessage);

                NdefMessage readNdefMessage = ndef.getNdefMessage();
                NdefRecord[] readRecords = readNdefMessage.getRecords();
                if (readRecords.length > 0) {
                    NdefRecord record = readRecords[0]; // Index of the record you want to verify
                    byte[] payload = record.getPayload();
                    short tnf = record.getTnf();
                    byte[] type = record.getType();

                    // Check if the TNF and type match the expected values for a text record
                    if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(type, NdefRecord.RTD_TEXT)) {
                        // The status byte is taken as the language code length; for the "en"
                        // record written here it is 2, so the text starts at index 3, the same
                        // offset readNfcTag skips.
                        int languageCodeLength = payload[0] & 0xff;
                        String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, StandardCharsets.UTF_8);

                        if (text.equals(tag_id2 + "|" + balance)) {
                            Log.d("NFC Write", "Record at index 0 written successfully");
                            return true;
                        } else {
                            Log.e("NFC Write Error", "Record at index 0 not written correctly");
                            return false;
                        }
                    } else {
                        Log.e("NFC Write Error", "Record at index 0 is not a text record");
                        return false;
                    }
                } else {
                    Log.e("NFC Write Error", "Record at index 0 not found in read-back message");
                    return false;
                }
            } catch (Exception e) {
                Log.e("NFC Read Error 2", e.toString());
                return false;
            } finally {
                try {
                    ndef.close();
                } catch (IOException e) {
                    Log.e("NFC Close Error", e.toString());
                }
            }
        }
        return false;
    }

    /**
     * Shows a modal message and tries to write the balance to the tag at once, then once a second
     * while the dialog shows, until a write succeeds and dismisses it. Cancel removes every
     * callback on this handler and closes the dialog, which also ends the retries. Each try runs
     * on the main thread.
     */
    void attemptSaveToCard(String tag_id, String card_balance, Tag tag) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Create and show the dialog
        AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                .setMessage("Card update failed. Tap the card again...")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, id) -> {
                    handler.removeCallbacksAndMessages(null);
                    dialog.cancel();
                })
                .create();

        Runnable retryWrite = new Runnable() {
            @Override
            public void run() {
                if (save_Sale_2card(tag_id, card_balance, tag)) {
                    alert.dismiss();
                } else {
                    // If save failed, retry after a delay
                    if(alert.isShowing()) {
                        // The loop ends once the dialog is no longer showing, after success or
                        // Cancel.
                        handler.postDelayed(this, 1000); // Retry every second
                    }
                }
            }
        };

        alert.show();
        // Trigger initial save attempt immediately
        handler.post(retryWrite);
    }




}
