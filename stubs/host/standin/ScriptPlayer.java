/*
 * Each script line is trimmed and split once at whitespace into an action and an argument holding
 * the rest. Blank lines and lines whose first character is # are skipped. act turns the action
 * into a view click (trying a showing dialog's views first), a Device call, or a touch at 10,10,
 * and returns a note that is empty on success. After settling, the next started activity, if any,
 * is appended with its extras sorted by key. show prints the first visible of four panels, or
 * "status panel", and texts stripped of style blocks and tags.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.FC_Terminal.MainActivity;
import com.example.FC_Terminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.stream.Collectors;

/**
 * The start command: runs MainActivity in its host, Robolectric, beside the stand-in server and
 * the device stand-ins, plays the script named by -Dscript one action a line, and prints what
 * the screen shows after each, and any app opened with its extras; {now} in a scanned code
 * stands for the time of day. Run with:
 * mvn -q test -Dtest=ScriptPlayer -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptPlayer {
    private ActivityController<MainActivity> controller;

    @Test
    public void play() throws Exception {
        StandInServer.start();
        Device.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.settle();
        show("start");
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] words = line.trim().split("\\s+", 2);
                String result = act(controller.get(), words[0], words.length > 1 ? words[1] : "");
                Device.settle();
                Intent opened = shadowOf(controller.get()).getNextStartedActivity();
                Bundle extras = opened == null ? null : opened.getExtras();
                result += opened == null ? "" : "opened " + opened.getAction() + (extras == null ? "" : " with "
                        + extras.keySet().stream().sorted().map(key -> key + "=" + extras.get(key)).collect(Collectors.joining(", ")));
                show(line.trim() + (result.isEmpty() ? "" : "  (" + result + ")"));
            }
        }
    }

    private String act(MainActivity activity, String action, String argument) throws Exception {
        switch (action) {
            case "click":
                int id = activity.getResources().getIdentifier(argument, "id", activity.getPackageName());
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // a showing dialog's buttons: button1 is the positive one, button2 the negative
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id == 0 ? activity.getResources().getIdentifier(argument, "id", "android") : id) : null;
                view = view == null ? activity.findViewById(id) : view;
                return view != null && view.isShown() && view.isEnabled() && view.performClick() ? "" : "not clickable";
            case "tap":
                String[] parts = argument.split("\\s+");
                return Device.tap(controller, HexFormat.of().parseHex(parts[0]), Arrays.copyOfRange(parts, 1, parts.length)) ? "" : "no reader listening";
            case "scan":
                String code = argument.replace("{now}", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                return Device.scan(activity.findViewById(R.id.barcode_scanner), code) ? "" : "camera not running";
            case "pin":
                for (char digit : argument.toCharArray()) {
                    ((EditText) activity.findViewById(R.id.otp_view)).append(String.valueOf(digit));
                }
                return "";
            case "pos":
                if (argument.equals("install") || argument.equals("remove")) {
                    Device.myPos(argument.equals("install"));
                    return "";
                }
                return Device.answerPayment(activity, argument) ? "" : "no payment open";
            case "nfc":
                Device.nfc(argument.equals("on"));
                controller.pause().resume();
                return "";
            case "wait":
                Device.pass(Integer.parseInt(argument));
                return "";
            case "touch":
                long now = SystemClock.uptimeMillis();
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
                return "";
            default:
                return "unknown action";
        }
    }

    private void show(String title) {
        MainActivity activity = controller.get();
        String panel = "status panel";
        for (int id : new int[]{R.id.startScreen, R.id.Advert_main, R.id.PIN_layout, R.id.NumPad}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                panel = activity.getResources().getResourceEntryName(id);
                break;
            }
        }
        Button pay = activity.findViewById(R.id.btnPayment);
        ShadowWebView table = shadowOf((WebView) activity.findViewById(R.id.termStatus));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("> " + title
                + "\n  panel: " + panel + " | mode: " + text(activity, R.id.WorkingMode) + " | status: " + text(activity, R.id.displayStatusText)
                + "\n  amount: " + text(activity, R.id.displayEditText) + " | pay button: " + pay.getText() + (pay.isEnabled() ? "" : " (disabled)")
                + " | menu button: " + text(activity, R.id.btnMenu)
                + "\n  table: " + (table.getLastLoadData() == null ? table.getLastLoadedUrl() : plain(table.getLastLoadData().data))
                + "\n  info: " + text(activity, R.id.infoMessage)
                + (dialog != null && dialog.isShowing() ? "\n  dialog: " + shadowOf(dialog).getMessage() : ""));
    }

    private static String text(MainActivity activity, int id) {
        return plain(((TextView) activity.findViewById(id)).getText().toString());
    }

    private static String plain(String html) {
        return html.replaceAll("<style.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
