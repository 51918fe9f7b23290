/*
 * Exercises the Floor and Reception stores directly against the application context, reading
 * everything back through cursors. Each store starts with one seeded row whose update_time is
 * blank, and the two are kept apart, so writing one store's time leaves the other's alone. clear
 * returns a store to that single blank row and drops its other rows.
 */
package jp.co.dorsania.app.mdtablet.data;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asserts that exactly one time row exists before reading update_time, so a clear that deleted
     * the row or a write that added a second one fails here.
     */
    private static String updateTime(Cursor cursor) {
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex("update_time"));
    }

    @Test
    public void eachStoreStartsWithItsSeededRowWhicheverOpensFirst() {
        Floor floor = new Floor();
        assertEquals("", updateTime(floor.getCursor(context)));
        // Floor was opened first, yet Reception still finds its own seeded row.
        Reception reception = new Reception();
        assertEquals("", updateTime(reception.getCursor(context)));
        floor.updateUpdateTime(context, "2026-12-02 09:00:00");
        assertEquals("2026-12-02 09:00:00", updateTime(floor.getCursor(context)));
        // Writing the floor time leaves the reception time blank.
        assertEquals("", updateTime(reception.getCursor(context)));
        floor.close();
        reception.close();
    }

    @Test
    public void clearBlanksTheSeededRowAndRemovesTheRest() {
        Reception reception = new Reception();
        reception.updateUpdateTime(context, "2026-12-01 10:00:00");
        reception.newUser(context, "加藤 一郎", "かとう いちろう", "か", "102");
        reception.clear(context);
        assertEquals("", updateTime(reception.getCursor(context)));
        assertEquals(0, reception.getUserCursor(context, "か").getCount());

        Floor floor = new Floor();
        floor.updateUpdateTime(context, "2026-12-02 09:00:00");
        floor.newFloor(context, "9", "9", "9F 営業部", "900", "12");
        floor.newReception(context, "12", "営業受付", "2026-12-02 09:00:00");
        floor.newReceptionUser(context, "12", "木村 三郎", "きむら さぶろう", "か", "901");
        // This user belongs to reception 13, so the count for reception 12 stays at one, showing
        // the user cursor filters by reception id.
        floor.newReceptionUser(context, "13", "北村 四郎", "きたむら しろう", "か", "902");
        assertEquals(1, floor.getReceptionUserCursor(context, "12", "か").getCount());
        // One clear removes floors, receptions and reception users alike.
        floor.clear(context);
        assertEquals("", updateTime(floor.getCursor(context)));
        assertEquals(0, floor.getFloorCursor(context).getCount());
        assertEquals(0, floor.getReceptionCursor(context, "12").getCount());
        assertEquals(0, floor.getReceptionUserCursor(context, "12", "か").getCount());
    }
}
