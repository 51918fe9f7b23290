package jp.co.dorsania.app.mdtablet;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        server.reply("regists", TestServer.panel("AA", "", "", "1", "0"));

        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.idle();
        assertEquals("端末ID(10～17文字)", title());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AA-BB-CC-DD-EE-FF", ((EditText) dialog.findViewById(R.id.dialog_create_input_name)).getText().toString());

        enter("TERM-0001");
        assertEquals("端末ID(10～17文字)\n端末IDが不正です", title());
        assertNull(server.last("regists"));

        enter("TERM-00001");
        assertEquals("TERM-00001", context.getSharedPreferences("mdtablet", Context.MODE_PRIVATE).getString("taminal_id", null));
        assertEquals("TERM-00001", server.last("regists").getString("terminal_id"));
    }
}
