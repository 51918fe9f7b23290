package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's host for a person trying the app (start.sh): launches MainActivity, the
 * manifest's launcher, against the running API stand-in, lets its tasks run, and prints what the
 * screen shows. With -Dterminal.id it enters that ID in the terminal ID dialog and presses OK, as a
 * user would, then prints the screen that follows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        print(activity);
        String terminalId = System.getProperty("terminal.id");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (terminalId != null && dialog != null && dialog.isShowing()
                && dialog.findViewById(R.id.dialog_create_input_name) != null) {
            System.out.println("> enters " + terminalId + " and presses OK");
            ((EditText) dialog.findViewById(R.id.dialog_create_input_name)).setText(terminalId);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            print(activity);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("> opens " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
            print(activity);
        }
    }

    /** Lets background tasks finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("service: " + text(activity, R.id.control_panel_service_name));
        System.out.println("panel:   " + text(activity, R.id.control_panel_name));
        StringBuilder shown = new StringBuilder();
        int[] buttons = {R.id.actionbar_btn_reception, R.id.actionbar_btn_unlock, R.id.qr_btn_unlock, R.id.pattern_password_btn_qr};
        String[] names = {"reception", "unlock", "QR unlock", "QR"};
        for (int i = 0; i < buttons.length; i++) {
            View view = activity.findViewById(buttons[i]);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                shown.append(' ').append(names[i]);
            }
        }
        System.out.println("buttons:" + shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog:  " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static CharSequence text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? "" : view.getText();
    }
}
