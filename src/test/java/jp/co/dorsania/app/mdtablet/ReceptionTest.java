/*
 * Drives the reception and floor-guide screens end to end under Robolectric, against a TestServer
 * rule that answers the regists and reception calls with whatever JSON each test sets. Each test
 * starts at the pattern screen or at the screen MainActivity starts by itself. It follows each
 * started intent with next, which builds that activity and idles the main looper so server results
 * arrive. It then reads a list through its adapter with rows, or taps it with clickRow. The server
 * answers with the reply set when a request arrives, so swapping a reply between two screens gives
 * each screen a different answer.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {

    /**
     * Four users under three index letters: two under か, given in reverse kana order, one under さ
     * and one under the Latin A, so a letter's list shows both filtering and sorting.
     */
    static final String USERS = "{\"status\":\"0\",\"update_time\":\"2026-12-01 10:00:00\",\"reception_user_list\":["
            + "{\"name\":\"佐藤 花子\",\"kana\":\"さとう はなこ\",\"kana_index\":\"さ\",\"extension\":\"201\"},"
            + "{\"name\":\"菊池 次郎\",\"kana\":\"きくち じろう\",\"kana_index\":\"か\",\"extension\":\"103\"},"
            + "{\"name\":\"加藤 一郎\",\"kana\":\"かとう いちろう\",\"kana_index\":\"か\",\"extension\":\"102\"},"
            + "{\"name\":\"Anna Smith\",\"kana\":\"anna smith\",\"kana_index\":\"A\",\"extension\":\"301\"}]}";

    /**
     * Two floors, given with order 10 before order 9; only the order-9 floor carries a reception
     * (id 12) with its own one-user list, while the other has reception_id 0.
     */
    static final String FLOORS = "{\"status\":\"0\",\"update_time\":\"2026-12-02 09:00:00\",\"floor_list\":["
            + "{\"order\":\"10\",\"floor_list_id\":\"9\",\"floor_name\":\"10F 役員室\",\"extension\":\"1000\",\"reception_id\":\"0\"},"
            + "{\"order\":\"9\",\"floor_list_id\":\"9\",\"floor_name\":\"9F 営業部\",\"extension\":\"900\",\"reception_id\":\"12\","
            + "\"reception\":{\"reception_name\":\"営業受付\",\"update_time\":\"2026-12-02 09:00:00\",\"reception_user_list\":["
            + "{\"name\":\"木村 三郎\",\"kana\":\"きむら さぶろう\",\"kana_index\":\"か\",\"extension\":\"901\"}]}}]}";

    /**
     * A new test instance gets a new server, so replies and recorded requests never carry over
     * between tests.
     */
    @Rule
    public final TestServer server = new TestServer();

    /** Presses the pattern screen's reception button and opens the screen it starts. */
    private static Activity fromPatternScreen() {
        MainActivity main = MainActivityTest.start();
        // The click only records an intent on the shadow activity; next turns that intent into a
        // running screen.
        main.findViewById(R.id.actionbar_btn_reception).performClick();
        return next(main);
    }

    /**
     * Builds whichever activity the recorded intent names, passing that same intent so its extras
     * reach the new screen, and runs it through create, start and resume. It then idles the main
     * looper so results of its server calls are delivered before the caller asserts.
     */
    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the following
        // one or null; tests use that to prove nothing else was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        TestServer.idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The component's class name is resolved by reflection; an unknown name becomes an
            // AssertionError so the test fails instead of throwing a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Each row of a list screen as "name extension". */
    private static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter with no recycled view, so the text comes
            // from the adapter's current data rather than from laid-out children.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.list_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.list_item_extension)).getText());
        }
        return rows;
    }

    private static void clickRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Fires the list's item-click listener with a freshly built row, its position and the
        // adapter's own id, as a tap would, without needing the row on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void receptionIndexStoresUsersAndOpensALetter() throws Exception {
        // The panel has a MAC, reception set 5, no floor list, QR auth on and no screen saver, so
        // the reception button leads straight to the index.
        server.reply("regists", TestServer.panel("AA", "5", "", "1", "0"));
        server.reply("reception", USERS);
        Activity index = fromPatternScreen();
        assertTrue(index instanceof ReceptionActivity);
        // The first fetch sends no update_time because nothing has been stored yet.
        assertFalse(server.last("reception").has("update_time"));

        // A JSON string rather than an object; the list at the end still shows the first reply's
        // users, so this answer leaves the stored users in place.
        server.reply("reception", "\"{}\"");
        // A second index built from the same intent fetches again, this time sending the update
        // time saved from the first reply.
        index = Robolectric.buildActivity(ReceptionActivity.class, index.getIntent()).setup().get();
        TestServer.idle();
        assertEquals("2026-12-01 10:00:00", server.last("reception").getString("update_time"));

        // With the alphabet tab shown, the kana buttons are absent from the view tree, so the kana
        // tab must be selected again before か can be pressed.
        index.findViewById(R.id.reception_btn_alphabet).performClick();
        assertNull(index.findViewById(R.id.reception_btn_kana_a));
        index.findViewById(R.id.reception_btn_kana).performClick();
        index.findViewById(R.id.reception_btn_kana_ka).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(ReceptionListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("か", intent.getStringExtra("kanaIndex"));

        Activity list = Robolectric.buildActivity(ReceptionListActivity.class, intent).setup().get();
        TestServer.idle();
        // Only the two か users appear, sorted by kana: the reply lists extension 103 before 102,
        // but かとう sorts ahead of きくち.
        assertEquals(List.of("加藤 一郎 102", "菊池 次郎 103"), rows(list));
    }

    @Test
    public void receptionListShowsOneLetterAndCallsOrGoesBack() {
        server.reply("regists", TestServer.panel("AA", "5", "", "1", "0"));
        server.reply("reception", USERS);
        Activity index = fromPatternScreen();
        index.findViewById(R.id.reception_btn_alphabet).performClick();
        // The Latin A picks out only the one user whose kana_index is A.
        index.findViewById(R.id.reception_btn_alphabet_a).performClick();
        Activity list = next(index);
        assertEquals(List.of("Anna Smith 301"), rows(list));

        clickRow(list, 0);
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(ReceptionCallActivity.class.getName(), call.getComponent().getClassName());
        // reception_flag marks a call placed from reception, qr_flag is set under this panel's
        // qr_auth of 1, and type records which tab the letter came from.
        assertTrue(call.getBooleanExtra("reception_flag", false));
        assertTrue(call.getBooleanExtra("qr_flag", false));
        assertEquals("alphabet", call.getStringExtra("type"));
        assertNotNull(Robolectric.buildActivity(ReceptionCallActivity.class, call).setup().get());

        // Back starts a new index screen and finishes the list instead of only popping it.
        list.findViewById(R.id.reception_btn_back).performClick();
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(ReceptionActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(list.isFinishing());

        // A fresh list is built because the old one is finishing; with QR auth on, unlock leads to
        // the camera screen.
        list = Robolectric.buildActivity(ReceptionListActivity.class, list.getIntent()).setup().get();
        TestServer.idle();
        list.findViewById(R.id.actionbar_btn_unlock).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedChecksAreShownAndOfferNoUnlock() {
        // An empty MAC makes MainActivity start the next screen by itself, without the reception
        // button.
        server.reply("regists", TestServer.panel("", "5", "", "1", "0"));
        server.reply("reception", USERS);
        Intent intent = shadowOf(MainActivityTest.start()).getNextStartedActivity();
        // The reply is swapped before the index is built, so the index's own registration check
        // receives the rejection.
        server.reply("regists", "{\"status\":\"1\",\"message\":\"停止中の端末です\"}");
        Activity index = Robolectric.buildActivity(ReceptionActivity.class, intent).setup().get();
        TestServer.idle();
        // The server's message appears as an alert, and unlock stays hidden even though the first
        // reply had QR auth on.
        assertEquals("停止中の端末です", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, index.findViewById(R.id.actionbar_btn_unlock).getVisibility());

        index.findViewById(R.id.reception_btn_kana_ka).performClick();
        // The list screen repeats the check when it opens, and it shows this new rejection message
        // too.
        server.reply("regists", "{\"status\":\"1\",\"message\":\"登録が解除されました\"}");
        next(index);
        assertEquals("登録が解除されました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void floorGuideListsFloorsInOrderAndOpensAFloorsReception() {
        // No MAC, floor list 9 and QR auth off; the screen MainActivity starts is built as the
        // floor guide.
        server.reply("regists", TestServer.panel("", "5", "9", "0", "0"));
        server.reply("reception", FLOORS);
        Intent intent = shadowOf(MainActivityTest.start()).getNextStartedActivity();
        ActivityController<FloorListActivity> controller = Robolectric.buildActivity(FloorListActivity.class, intent).setup();
        TestServer.idle();
        Activity floors = controller.get();
        assertEquals(View.INVISIBLE, floors.findViewById(R.id.actionbar_btn_unlock).getVisibility());
        // The reply gives order 10 before order 9, but the guide shows 9 first; sorting the order
        // field as text would have put "10" first.
        assertEquals(List.of("9F 営業部 900", "10F 役員室 1000"), rows(floors));

        // A refresh closes the cursor of the list it replaces.
        Cursor shown = ((CursorAdapter) ((ListView) floors.findViewById(R.id.list)).getAdapter()).getCursor();
        // Pausing and then resuming makes the screen fetch again and swap in a new list.
        controller.pause().resume();
        TestServer.idle();
        assertTrue(shown.isClosed());
        assertEquals(List.of("9F 営業部 900", "10F 役員室 1000"), rows(floors));

        // The 10F row has reception_id 0, so tapping it starts nothing.
        clickRow(floors, 1);
        assertNull(shadowOf(floors).getNextStartedActivity());
        clickRow(floors, 0);
        Activity index = next(floors);
        // The 9F row opens the index with that floor's reception id, and its か list then comes
        // from the reception nested in the floor reply.
        assertEquals("12", index.getIntent().getStringExtra("reception_id"));
        index.findViewById(R.id.reception_btn_kana_ka).performClick();
        Activity list = next(index);
        assertEquals(List.of("木村 三郎 901"), rows(list));
        // With QR auth off, unlock stays hidden all the way down to the list.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.actionbar_btn_unlock).getVisibility());
    }

    @Test
    public void floorGuideWithoutFloorListGoesToTheReceptionIndex() {
        // The first check names floor list 9, so the reception button starts the floor guide.
        server.reply("regists", TestServer.panel("AA", "5", "9", "1", "0"));
        server.reply("reception", FLOORS);
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.actionbar_btn_reception).performClick();
        // Before the guide opens, the panel loses its floor list, so the guide's own check hands
        // over to the reception index.
        server.reply("regists", TestServer.panel("AA", "5", "", "1", "0"));
        Activity floors = next(main);
        assertEquals(ReceptionActivity.class.getName(), shadowOf(floors).getNextStartedActivity().getComponent().getClassName());
        // Exactly one screen was started, and the guide never fetched floors: no reception request
        // reached the server.
        assertNull(shadowOf(floors).getNextStartedActivity());
        assertEquals(0, server.count("reception"));
    }
}
