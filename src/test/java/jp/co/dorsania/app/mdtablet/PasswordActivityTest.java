/*
 * Exercises PasswordActivity, the keypad screen that follows the pattern, under Robolectric
 * against the rule's server. open builds it with the intent the pattern screen's Next would send,
 * with TERM-00001 stored and panel ID 7. type presses digit keys, and unlock types, presses Unlock
 * and lets the check and the unlock request finish. Tests then read the fields sent, the latest
 * dialog and started intents. Cases cover keypad rules, server messages, reservation extension and
 * booking, a screen closed mid-request, and the maintenance code.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    /**
     * Index i holds the key for digit i, so c - '0' maps a typed character straight to its button.
     */
    private static final int[] KEYS = {R.id.pattern_btn0, R.id.pattern_btn1, R.id.pattern_btn2, R.id.pattern_btn3,
            R.id.pattern_btn4, R.id.pattern_btn5, R.id.pattern_btn6, R.id.pattern_btn7, R.id.pattern_btn8, R.id.pattern_btn9};

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        // Each unlock first repeats the registration check, and this reply lets it pass.
        // failedCheckBeforeUnlockGivesTheKeypadBack swaps in a failing reply.
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));
    }

    /** Opens the password screen as the pattern screen's Next does. */
    private static PasswordActivity start(String pattern) {
        return open(pattern).get();
    }

    private static ActivityController<PasswordActivity> open(String pattern) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("mdtablet", Context.MODE_PRIVATE).edit().putString("taminal_id", "TERM-00001").commit();
        Intent intent = new Intent(context, PasswordActivity.class)
                .putExtra("id", "7").putExtra("serviceName", "本社ビル").putExtra("name", "3F 会議室")
                .putExtra("unlock_flag", true).putExtra("qr_flag", true).putExtra("pattern", pattern);
        // setup runs create, start and resume, so the keypad already takes clicks when the test
        // types.
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class, intent).setup();
        TestServer.idle();
        return controller;
    }

    private static void type(PasswordActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private static void unlock(PasswordActivity activity, String password) {
        type(activity, password);
        activity.btnUnlock.performClick();
        TestServer.idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static Intent click(PasswordActivity activity, int button) {
        dialog().getButton(button).performClick();
        TestServer.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void keypadEnablesUnlockFromFourDigitsAndUnlocks() throws Exception {
        server.reply("unlock", "{\"status\":\"0\",\"message\":\"解錠しました。ようこそ\"}");
        PasswordActivity activity = start("1235");
        EditText input = (EditText) activity.findViewById(R.id.password_input);
        // Three digits enable Clear but not Unlock. The fifth digit 9 is then removed by back,
        // leaving 4321, and four digits are enough to enable Unlock.
        type(activity, "432");
        assertTrue(activity.btnClear.isEnabled());
        assertFalse(activity.btnUnlock.isEnabled());
        type(activity, "19");
        activity.findViewById(R.id.pattern_btn_back).performClick();
        assertEquals("4321", input.getText().toString());
        assertTrue(activity.btnUnlock.isEnabled());
        activity.btnClear.performClick();
        assertEquals("", input.getText().toString());
        assertFalse(activity.btnUnlock.isEnabled());

        unlock(activity, "4321");
        // The stored terminal ID, the pattern handed in, the typed password and the panel ID are
        // sent together, with unlock_permission 0 on a first attempt. The reply's message is shown
        // under the service name.
        JSONObject sent = server.last("unlock");
        assertEquals("TERM-00001", sent.getString("terminal_id"));
        assertEquals("1235", sent.getString("key_pattern"));
        assertEquals("4321", sent.getString("key_password"));
        assertEquals("7", sent.getString("control_panel_id"));
        assertEquals("0", sent.getString("unlock_permission"));
        assertEquals("本社ビル", title());
        assertEquals("解錠しました。ようこそ", message());

        // Once the dialog is gone, the next idle tick closes the screen.
        dialog().dismiss();
        // The sleep gives the screen's idle timer time to fire after the dialog has gone.
        Thread.sleep(1500);
        TestServer.idle();
        assertTrue(activity.isFinishing());

        // An empty success message falls back to the confirm_dialog_msg string.
        server.reply("unlock", "{\"status\":\"0\",\"message\":\"\"}");
        unlock(start("1235"), "4321");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pattern_password_confirm_dialog_msg), message());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        server.reply("unlock", "{\"status\":\"1\",\"message\":\"パスワードが違います\"}");
        unlock(start("1235"), "9999");
        // A status of 1 shows the generic error title with the server's message as the body.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pattern_password_err_dialog_title), title());
        assertEquals("パスワードが違います", message());
    }

    @Test
    public void failedCheckBeforeUnlockGivesTheKeypadBack() {
        PasswordActivity activity = start("1235");
        // The check reply is changed after the screen opened, so only the check that Unlock
        // triggers fails. No unlock is sent, and every digit key and the back key are enabled
        // again.
        server.reply("regists", "{\"status\":\"1\",\"message\":\"停止中の端末です\"}");
        unlock(activity, "4321");
        assertEquals("停止中の端末です", message());
        assertEquals(0, server.count("unlock"));
        for (int key : KEYS) {
            assertTrue(activity.findViewById(key).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.pattern_btn_back).isEnabled());
    }

    @Test
    public void screenClosedWhileTheUnlockIsSentIgnoresTheReply() {
        server.reply("unlock", "{\"status\":\"0\",\"message\":\"解錠しました\"}");
        ActivityController<PasswordActivity> controller = open("1235");
        List<Runnable> requests = new ArrayList<>();
        // Background tasks are queued in requests instead of running, so the test decides when
        // each runs: first the check, then the unlock request.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        unlock(controller.get(), "4321");
        requests.remove(0).run();
        TestServer.idle();
        // The check passed and the unlock request waits to be sent; the screen closes meanwhile.
        controller.pause().stop().destroy();
        // The queued unlock still reaches the server exactly once after destroy, but its reply
        // arrives after the screen was destroyed.
        requests.remove(0).run();
        TestServer.idle();
        assertEquals(1, server.count("unlock"));
    }

    @Test
    public void currentReservationOffersExtensionOrExit() throws Exception {
        // Status 0 with reservation_id and user_id in param means a reservation is running. The
        // 予約延長 dialog's positive button opens ReservationDetailActivity with extension_flag 0.
        server.reply("unlock", "{\"status\":\"0\",\"message\":\"解錠しました\",\"param\":{\"reservation_id\":\"31\",\"user_id\":\"4\"}}");
        PasswordActivity activity = start("1235");
        unlock(activity, "4321");
        assertEquals("予約延長", title());
        Intent intent = click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ReservationDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("31", intent.getStringExtra("reservation_id"));
        assertEquals("4", intent.getStringExtra("user_id"));
        assertEquals("0", intent.getStringExtra("extension_flag"));

        activity = start("1235");
        unlock(activity, "4321");
        // The negative button resends the unlock with unlock_permission 1, and its reply then
        // shows as the usual success dialog titled with the service name.
        click(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", server.last("unlock").getString("unlock_permission"));
        assertEquals("本社ビル", title());
        assertEquals("解錠しました", message());
    }

    @Test
    public void expiredReservationIsExtendedAutomatically() throws Exception {
        // Status -1 with reservation_id first sends auto_extension for that reservation, then
        // shows the same extension dialog. Its positive button passes extension_flag 1.
        server.reply("unlock", "{\"status\":\"-1\",\"message\":\"予約時間外です\",\"param\":{\"reservation_id\":\"32\",\"user_id\":\"4\"}}");
        server.reply("auto_extension", "{\"status\":\"0\"}");
        PasswordActivity activity = start("1235");
        unlock(activity, "4321");
        assertEquals("32", server.last("auto_extension").getString("reservation_id"));
        assertEquals("TERM-00001", server.last("auto_extension").getString("terminal_id"));
        assertEquals("予約延長", title());
        Intent intent = click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", intent.getStringExtra("extension_flag"));

        // When auto_extension fails, its own message is shown instead of the extension dialog.
        server.reply("auto_extension", "{\"status\":\"1\",\"message\":\"延長できません\"}");
        unlock(start("1235"), "4321");
        assertEquals("延長できません", message());
    }

    @Test
    public void noReservationOffersTheReservationScreen() {
        // Status -1 with base, space and attribute IDs means there is no reservation. The 予約
        // dialog opens ReservationActivity with those IDs, user_id and the typed password.
        server.reply("unlock", "{\"status\":\"-1\",\"message\":\"予約がありません\",\"param\":"
                + "{\"base_id\":\"1\",\"space_id\":\"2\",\"space_attribute_id\":\"3\",\"user_id\":\"4\"}}");
        PasswordActivity activity = start("1235");
        unlock(activity, "4321");
        assertEquals("予約", title());
        Intent intent = click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ReservationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("base_id"));
        assertEquals("2", intent.getStringExtra("space_id"));
        assertEquals("3", intent.getStringExtra("space_attribute_id"));
        assertEquals("4321", intent.getStringExtra("password"));
        assertEquals("4", intent.getStringExtra("user_id"));
    }

    @Test
    public void maintenanceCodeOpensSettingsOnlyAfterItsPattern() {
        // Password 0300000000 after pattern 123698745 opens the system settings without contacting
        // the unlock endpoint. The same password after any other pattern is sent as an ordinary
        // unlock.
        PasswordActivity activity = start("123698745");
        unlock(activity, "0300000000");
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, server.count("unlock"));

        server.reply("unlock", "{\"status\":\"1\",\"message\":\"パスワードが違います\"}");
        activity = start("1235");
        unlock(activity, "0300000000");
        assertEquals(1, server.count("unlock"));
    }
}
