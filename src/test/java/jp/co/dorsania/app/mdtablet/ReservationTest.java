/*
 * Checks the reservation web screens and the screen saver by capturing what each WebView was told
 * to post, through the PostingWebView shadow registered for this class. Each web test builds its
 * activity from an intent of extras and reads the captured URL and form body. It then calls the
 * installed WebViewClient directly with chosen URLs to see which ones close the screen or leave
 * the app. The screen saver test advances the paused main looper to watch the text move, then
 * touches the screen.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screens of the reservation system, and the screen saver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReservationTest.PostingWebView.class)
public class ReservationTest {

    /** Keeps what a WebView was asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields hold only the latest post; each postUrl call overwrites them, and they stay
         * null if nothing was posted.
         */
        String url;
        String body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Records the request instead of loading it, so no page is fetched during the test.
            this.url = url;
            // The post data is decoded as UTF-8 so the form body can be compared as text.
            this.body = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    private static PostingWebView web(Activity activity) {
        // Shadow.extract returns the PostingWebView behind the screen's webView1, which is why the
        // Config shadows entry is needed.
        return Shadow.extract(activity.findViewById(R.id.webView1));
    }

    @Test
    public void entryScreenPostsTheCredentialsAndClosesOnTheConfirmation() {
        Intent intent = new Intent(CONTEXT, ReservationActivity.class).putExtra("base_id", "1").putExtra("space_id", "2")
                .putExtra("space_attribute_id", "3").putExtra("pattern", "1235").putExtra("password", "4321").putExtra("user_id", "4");
        ReservationActivity activity = Robolectric.buildActivity(ReservationActivity.class, intent).setup().get();
        PostingWebView web = web(activity);
        // The target is the regists URL filled with the base, space and attribute ids, and the
        // body carries terminal=1 followed by pattern, password and user id in that order.
        assertEquals(CONTEXT.getString(R.string.url_view_reservation_regists, "1", "2", "3"), web.url);
        assertEquals("terminal=1&key_pattern=1235&key_password=4321&user_id=4", web.body);

        // A page start at the entry URL keeps the screen open; only a page start at a configs URL
        // closes it.
        web.getWebViewClient().onPageStarted((WebView) activity.findViewById(R.id.webView1), CONTEXT.getString(R.string.url_view_reservation_regists, "1", "2", "3"), null);
        assertFalse(activity.isFinishing());
        web.getWebViewClient().onPageStarted((WebView) activity.findViewById(R.id.webView1), CONTEXT.getString(R.string.url_view_reservation_configs, "31"), null);
        assertTrue(activity.isFinishing());

        intent = new Intent(CONTEXT, ReservationActivity.class).putExtra("base_id", "1").putExtra("space_id", "2")
                .putExtra("space_attribute_id", "3").putExtra("qr_password", "a1b2c3");
        activity = Robolectric.buildActivity(ReservationActivity.class, intent).setup().get();
        // With a QR password and no user id, qr_password replaces the key fields and user_id is
        // sent empty.
        assertEquals("terminal=1&qr_password=a1b2c3&user_id=", web(activity).body);
        activity.findViewById(R.id.actionbar_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailScreenPostsTheExtensionFlagAndOpensOutsideLinks() {
        Intent intent = new Intent(CONTEXT, ReservationDetailActivity.class).putExtra("reservation_id", "31")
                .putExtra("pattern", "1235").putExtra("password", "4321").putExtra("user_id", "4").putExtra("extension_flag", "1");
        ReservationDetailActivity activity = Robolectric.buildActivity(ReservationDetailActivity.class, intent).setup().get();
        PostingWebView web = web(activity);
        assertEquals(CONTEXT.getString(R.string.url_view_reservation_configs, "31"), web.url);
        // The detail post sends the same credential fields as the entry screen, followed by
        // extension_flag.
        assertEquals("terminal=1&key_pattern=1235&key_password=4321&user_id=4&extension_flag=1", web.body);

        // A link the page tries to follow is handed to the system as an ACTION_VIEW intent
        // carrying the same URL.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webView1), "https://www.google.co.jp/maps");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.google.co.jp/maps", opened.getDataString());
        activity.findViewById(R.id.actionbar_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenSaverSlidesTheMessageUntilTouched() {
        Intent intent = new Intent(CONTEXT, ScreenSaverActivity.class).putExtra("screen_saver_message", "ようこそ");
        ScreenSaverActivity activity = Robolectric.buildActivity(ScreenSaverActivity.class, intent).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.screen_saver_text);
        assertEquals("ようこそ", text.getText().toString());
        int left = ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).leftMargin;
        // idleFor moves the paused looper's clock by 250 ms and runs whatever falls due, so a
        // changed margin shows the slide advances on main-looper time.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotEquals(left, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).leftMargin);

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10), with down time and event time both set to now, is
        // enough to finish the saver.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.isFinishing());
    }
}
