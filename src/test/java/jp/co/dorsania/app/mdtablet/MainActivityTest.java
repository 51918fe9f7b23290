/*
 * Exercises MainActivity, the pattern screen that also asks for and checks the terminal ID, under
 * Robolectric against the rule's server. start stores TERM-00001 under the key taminal_id and runs
 * the screen until its regists request is answered. Tests change what that reply holds, then read
 * the resulting views, dialogs, timers and started intents. They cover the ID dialog and its
 * length check, how the panel reply shapes names, buttons and routing, failure messages and
 * retries, pattern input, idle moves and closing the recent apps list.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Types into the ID dialog's field, presses OK, then lets any request this triggers run.
     */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_create_input_name)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void terminalIdIsAskedForCheckedAndStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A Wi-Fi MAC address is set so the test can see the ID dialog prefill it upper-cased,
        // with dashes in place of colons.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));

        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.idle();
        // With no ID stored, the first dialog asks for one 10 to 17 characters long.
        assertEquals("端末ID(10～17文字)", title());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AA-BB-CC-DD-EE-FF", ((EditText) dialog.findViewById(R.id.dialog_create_input_name)).getText().toString());

        // TERM-0001 has nine characters, one short of the minimum, so the title gains an error
        // line and no regists request is sent.
        enter("TERM-0001");
        assertEquals("端末ID(10～17文字)\n端末IDが不正です", title());
        assertNull(server.last("regists"));

        // TERM-00001 has ten characters, the minimum, so it is stored under taminal_id and sent as
        // terminal_id.
        enter("TERM-00001");
        assertEquals("TERM-00001", context.getSharedPreferences("mdtablet", Context.MODE_PRIVATE).getString("taminal_id", null));
        assertEquals("TERM-00001", server.last("regists").getString("terminal_id"));
    }

    /** Starts the pattern screen of a terminal whose ID is already stored. */
    static MainActivity start() {
        // commit writes synchronously, so the activity built next already finds the stored ID.
        RuntimeEnvironment.getApplication().getSharedPreferences("mdtablet", Context.MODE_PRIVATE)
                .edit().putString("taminal_id", "TERM-00001").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idle();
        return activity;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tenTapsOnThePanelImageReopenTheIdDialogWithCancel() {
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));
        MainActivity activity = start();
        // After nine taps the latest dialog is still the check's ProgressDialog. Only the tenth
        // tap reopens the ID dialog, prefilled with the stored ID and with a visible Cancel
        // button.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.control_panel_image).performClick();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        activity.findViewById(R.id.control_panel_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TERM-00001", ((EditText) dialog.findViewById(R.id.dialog_create_input_name)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void registeredPanelShowsItsNameImageAndButtons() throws Exception {
        server.reply("regists", TestServer.panel("AA", "5", "", "1", "0"));
        MainActivity activity = start();
        // The check ran behind its progress dialog, which is gone once the reply is in.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("TERM-00001", server.last("regists").getString("terminal_id"));
        // The pattern screen's check sends save_access_time as 1 along with the terminal ID.
        assertEquals(1, server.last("regists").getInt("save_access_time"));
        assertEquals("本社ビル", ((TextView) activity.findViewById(R.id.control_panel_service_name)).getText().toString());
        assertEquals("3F 会議室", ((TextView) activity.findViewById(R.id.control_panel_name)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.control_panel_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_btn_reception).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_btn_unlock).getVisibility());

        // When the fourth argument is 0, the reception and QR buttons both become INVISIBLE, which
        // keeps their space in the layout.
        server.reply("regists", TestServer.panel("AA", "", "", "0", "0"));
        activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.actionbar_btn_reception).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.qr_btn_unlock).getVisibility());

        // A reply without floor_list_id still carries qr_auth.
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0").replace("\"floor_list_id\":\"\",", ""));
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_btn_unlock).getVisibility());

        // An empty first argument makes the screen route away at once. It goes to
        // ReceptionActivity when the third argument is empty, and to FloorListActivity when the
        // third is set, as with 9 below.
        server.reply("regists", TestServer.panel("", "5", "", "0", "0"));
        activity = start();
        assertEquals(ReceptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        server.reply("regists", TestServer.panel("", "5", "9", "0", "0"));
        activity = start();
        assertEquals(FloorListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedChecksShowTheirMessagesAndOnlyExceptionsRetry() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty message falls back to the not_regist string resource, while a non-empty one is
        // shown exactly as the server sent it.
        server.reply("regists", "{\"status\":\"1\",\"message\":\"\"}");
        MainActivity activity = start();
        assertEquals(context.getString(R.string.pattern_password_err_dialog_msg_not_regist), message());

        server.reply("regists", "{\"status\":\"1\",\"message\":\"停止中の端末です\"}");
        start();
        assertEquals("停止中の端末です", message());

        // An HTTP 500 is a reply, not an exception: the default message shows, and registTimer
        // stays the same instance.
        server.status("regists", 500);
        activity = start();
        Timer timer = activity.registTimer;
        assertEquals(context.getString(R.string.pattern_password_err_dialog_msg_default), message());
        assertSame(timer, activity.registTimer);

        // A touch starts a new check. With the server stopped, the request throws, which shows the
        // same default message but also replaces registTimer; a 500 reply does not do that.
        server.stop();
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestServer.idle();
        assertEquals(context.getString(R.string.pattern_password_err_dialog_msg_default), message());
        assertNotSame(timer, activity.registTimer);
    }

    /**
     * Sends one touch event at the centre of pattern node 1 to 9. Index 0 of ids is unused, so
     * node numbers index the array directly, and screen coordinates are used because the event
     * goes through the activity's dispatchTouchEvent.
     */
    private static void drag(MainActivity activity, int action, int node) {
        int[] ids = {0, R.id.pattern_btn1, R.id.pattern_btn2, R.id.pattern_btn3, R.id.pattern_btn4, R.id.pattern_btn5,
                R.id.pattern_btn6, R.id.pattern_btn7, R.id.pattern_btn8, R.id.pattern_btn9};
        View view = activity.findViewById(ids[node]);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f, 0));
    }

    @Test
    public void patternIsRecordedOnceEachInOrderAndHandedToThePasswordScreen() {
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));
        MainActivity activity = start();
        // The path 1, 5, 1, 9 revisits node 1, which is recorded only once. The three distinct
        // nodes enable Clear but leave Next disabled.
        drag(activity, MotionEvent.ACTION_DOWN, 1);
        drag(activity, MotionEvent.ACTION_MOVE, 5);
        drag(activity, MotionEvent.ACTION_MOVE, 1);
        drag(activity, MotionEvent.ACTION_MOVE, 9);
        drag(activity, MotionEvent.ACTION_UP, 9);
        assertTrue(activity.btnClear.isEnabled());
        assertFalse(activity.btnNext.isEnabled());

        // After Clear, MOVE events alone, with no DOWN, start a new pattern of five nodes, which
        // enables Next.
        activity.btnClear.performClick();
        assertFalse(activity.btnClear.isEnabled());
        for (int node : new int[] {3, 2, 1, 4, 7}) {
            drag(activity, MotionEvent.ACTION_MOVE, node);
        }
        drag(activity, MotionEvent.ACTION_UP, 7);
        assertTrue(activity.btnNext.isEnabled());
        activity.btnNext.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The nodes reach PasswordActivity as the digit string 32147 in visit order, with the
        // panel ID 7 as id.
        assertEquals("32147", intent.getStringExtra("pattern"));
        assertEquals("7", intent.getStringExtra("id"));
    }

    @Test
    public void idlePatternScreenMovesToQrThenScreenSaver() throws Exception {
        // With fourth and fifth arguments 1, an idle screen opens CameraActivity once count
        // reaches move_wait_time. With the fourth set to 0, it opens ScreenSaverActivity at
        // screen_saver_time instead, carrying the welcome message.
        server.reply("regists", TestServer.panel("AA", "", "", "1", "1"));
        MainActivity activity = start();
        // count is set one short of the limit, and the 1.5-second sleep lets the screen's timer
        // pass it, so the test does not wait out the full idle time.
        activity.count = activity.getResources().getInteger(R.integer.move_wait_time) - 1;
        Thread.sleep(1500);
        TestServer.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());

        server.reply("regists", TestServer.panel("AA", "", "", "0", "1"));
        activity = start();
        activity.count = activity.getResources().getInteger(R.integer.screen_saver_time) - 1;
        Thread.sleep(1500);
        TestServer.idle();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSaverActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ようこそ", intent.getStringExtra("screen_saver_message"));
    }

    @Test
    public void recentAppsInFrontAreToggledClosed() {
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));
        MainActivity activity = start();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A task list whose top activity is this screen itself means losing focus starts nothing.
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(activity, MainActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(own));
        activity.onWindowFocusChanged(false);
        // The foreground check runs later on the main looper, so the looper is advanced 100 ms
        // before the test reads started intents.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ActivityManager.RunningTaskInfo recents = new ActivityManager.RunningTaskInfo();
        // With the system UI's recents activity on top, losing focus sends TOGGLE_RECENTS, which
        // closes the recent apps list.
        recents.topActivity = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        shadowOf(am).setTasks(Collections.singletonList(recents));
        activity.onWindowFocusChanged(false);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("com.android.systemui.recent.action.TOGGLE_RECENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
