/*
 * Checks screen-wide behaviour: the language icons, the reset after New Sale or sixty idle
 * seconds, the menu label toggle, the advert after five quiet minutes, and the NFC-off dialog.
 * Each is checked through the activity's views, its dialogs and the requests that the test server
 * logs.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Device;

public class ScreenTest extends TerminalTestBase {
    @Test
    public void languageIconsSwitchTextsAndServerLanguage() throws Exception {
        launch();
        // Seven is typed first; switching language changes the status and pay texts and sends
        // app_lang=bg.
        click(R.id.btnSeven, R.id.icon_lang_bg);
        assertEquals("Очаква се карта", text(R.id.displayStatusText));
        assertEquals("Банкова карта", text(R.id.btnPayment));
        assertTrue(lastRequest().contains("app_lang=bg"));
        // Time is moved past the sixty-second idle reset before switching back.
        Device.pass(61);
        click(R.id.icon_lang_en);
        assertEquals("Waiting for card", text(R.id.displayStatusText));
        assertTrue(lastRequest().contains("app_lang=en"));
    }

    @Test
    public void newSaleAndSixtyIdleSecondsResetTheScreen() throws Exception {
        launch();
        tap("234567");
        click(R.id.btnNewSale);
        // New Sale empties the card line and turns the pay button back to bank card.
        assertEquals("", text(R.id.WorkingMode));
        assertEquals("Bank card", text(R.id.btnPayment));
        tap("234567");
        click(R.id.btnSeven);
        // Idle time counts from the last button: 59 s keeps the typed 7, and 61 s restores the
        // default 2.5 and the waiting text.
        Device.pass(59);
        assertEquals("7", text(R.id.displayEditText));
        Device.pass(2);
        assertEquals("2.5", text(R.id.displayEditText));
        assertEquals("Waiting for card", text(R.id.displayStatusText));
    }

    @Test
    public void menuButtonTogglesItsLabel() throws Exception {
        launch();
        click(R.id.btnMenu);
        assertEquals("Show Numpad", text(R.id.btnMenu));
        click(R.id.btnMenu);
        assertEquals("Show Menu", text(R.id.btnMenu));
    }

    @Test
    public void advertCoversTheScreenAfterFiveQuietMinutes() throws Exception {
        // terminal.user supplies the name used in the advert path, here advertshop.gif.
        server.data.setProperty("terminal.user", "shop");
        launch();
        // The advert is still hidden at 290 s and shown by 305 s, so it appears somewhere in
        // between.
        Device.pass(290);
        assertFalse(visible(R.id.Advert_main));
        Device.pass(15);
        assertTrue(visible(R.id.Advert_main));
        assertTrue(server.log.contains("/app/uploads/advertshop.gif"));
        // Any touch dispatched to the activity hides the advert again.
        activity().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(visible(R.id.Advert_main));
    }

    @Test
    public void nfcOffAsksToEnableItAndKeepsTheTerminalInactive() throws Exception {
        // With NFC off, start-up asks to turn it on; the positive button opens the NFC settings,
        // and the terminal stays not available.
        Device.nfc(false);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NFC is off. Turn it on now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity()).getNextStartedActivity().getAction());
        assertEquals("FC N/A", text(R.id.displayStatusText));
        assertTrue(text(R.id.infoMessage).contains("NFC disabled"));
        assertTrue(table().contains("NFC: <span style='color:red'>disabled"));

        // Resuming asks again, and the negative button just closes the dialog.
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        assertFalse(dialog.isShowing());
    }
}
