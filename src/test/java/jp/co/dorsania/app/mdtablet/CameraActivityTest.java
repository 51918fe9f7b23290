/*
 * Drives CameraActivity, the QR unlock screen, under Robolectric against the rule's local server.
 * start opens it the way the pattern screen's QR button does, and scan pushes a decoded text
 * straight into the scanner's result callback. Each test then reads the request the server
 * received, the latest alert dialog or the started intents. The cases cover a valid code being
 * sent, a malformed code refused without a request, the reservation offer, the screen's buttons, a
 * recheck that turns QR off, and a reader without unlock handing over to reception.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        // Every test starts from a panel reply whose fourth argument is 1, which keeps the QR
        // screen open. qrTurnedOffOnRecheckReturnsToThePatternScreen shows that 0 sends the user
        // back instead.
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));
    }

    /** Opens the QR screen from the pattern screen's QR button, with the scanner running. */
    private static CameraActivity start() {
        // MainActivityTest.start stores terminal ID TERM-00001 and completes the registration
        // check, so the intent taken below carries what the pattern screen learned from that
        // reply.
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.qr_btn_unlock).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Lets the check that CameraActivity repeats on start finish, so each test sees the
        // settled screen.
        TestServer.idle();
        return activity;
    }

    /** Plays the camera: hands the text to the scanner's result handler, as a decoded frame does. */
    private static void scan(CameraActivity activity, String text) throws Exception {
        // The CompoundBarcodeView wraps the BarcodeView that owns the private resultCallback
        // handler.
        BarcodeView view = activity.<com.journeyapps.barcodescanner.CompoundBarcodeView>findViewById(R.id.barcodeView).getBarcodeView();
        // Reflection reaches that private handler so a scan can be played without a camera. The
        // lookup fails if the library renames the field.
        Field field = BarcodeView.class.getDeclaredField("resultCallback");
        field.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        ((Handler.Callback) field.get(view)).handleMessage(
                Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result));
        // Lets the QR request and its reply dialog complete before the caller checks them.
        TestServer.idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scannedCodeUnlocks() throws Exception {
        server.reply("qr", "{\"status\":\"0\",\"message\":\"QRで解錠しました\"}");
        CameraActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodeView).getVisibility());
        scan(activity, "a1b2c3");
        // The scanned text goes out unchanged as qr_password, together with the stored terminal
        // ID, panel ID 7 and unlock_permission 0.
        assertEquals("a1b2c3", server.last("qr").getString("qr_password"));
        assertEquals("TERM-00001", server.last("qr").getString("terminal_id"));
        assertEquals("7", server.last("qr").getString("control_panel_id"));
        assertEquals("0", server.last("qr").getString("unlock_permission"));
        assertEquals("QRで解錠しました", message());
    }

    @Test
    public void codeWithOtherCharactersIsRejectedWithoutAsking() throws Exception {
        CameraActivity activity = start();
        // This code differs from the accepted a1b2c3 only in letter case, yet it fails the
        // screen's own check: the error dialog shows and count("qr") stays 0.
        scan(activity, "A1B2C3");
        assertEquals("解錠用QRコードが正しくありません。", message());
        assertEquals(0, server.count("qr"));
        // Closed with back, the alert ends the screen as its OK does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestServer.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeWithoutReservationOffersTheReservationScreen() throws Exception {
        // A status of -1 with base, space, attribute and user IDs in param makes the dialog offer
        // a reservation. Its positive button opens ReservationActivity carrying the scanned code
        // and space_id 2.
        server.reply("qr", "{\"status\":\"-1\",\"message\":\"予約がありません\",\"param\":"
                + "{\"base_id\":\"1\",\"space_id\":\"2\",\"space_attribute_id\":\"3\",\"user_id\":\"4\"}}");
        CameraActivity activity = start();
        scan(activity, "a1b2c3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReservationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a1b2c3", intent.getStringExtra("qr_password"));
        assertEquals("2", intent.getStringExtra("space_id"));
    }

    @Test
    public void buttonsToggleTheScannerOpenThePolicyAndGoBack() {
        CameraActivity activity = start();
        // The first click on the QR button hides the live scanner behind barcodeViewDummy, and a
        // second click shows the scanner again.
        activity.findViewById(R.id.qr_btn_unlock).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.barcodeView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodeViewDummy).getVisibility());
        activity.findViewById(R.id.qr_btn_unlock).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodeView).getVisibility());

        // The policy button opens url_policy in an external viewer through ACTION_VIEW.
        activity.findViewById(R.id.policy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.url_policy), intent.getDataString());

        // Back starts MainActivity anew and also finishes this screen.
        activity.findViewById(R.id.qr_btn_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrTurnedOffOnRecheckReturnsToThePatternScreen() {
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.qr_btn_unlock).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The panel reply is changed only after the intent was taken, so only CameraActivity's own
        // recheck sees the fourth argument 0 and returns to the pattern screen.
        server.reply("regists", TestServer.panel("AA", "", "", "0", "0"));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TestServer.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A reply without floor_list_id still carries qr_auth.
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0").replace("\"floor_list_id\":\"\",", ""));
        // Rebuilding with the same intent shows that qr_auth is still read from a reply without
        // floor_list_id, so nothing is started and the screen stays open.
        activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TestServer.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void readerWithoutUnlockHandsOverToReceptionAndCloses() {
        // create alone is enough here: with unlock_flag false and reception_flag true, the screen
        // starts ReceptionActivity and finishes without needing start or resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("id", "7")
                .putExtra("unlock_flag", false).putExtra("reception_flag", true).putExtra("qr_flag", true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).create().get();
        assertEquals(ReceptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
