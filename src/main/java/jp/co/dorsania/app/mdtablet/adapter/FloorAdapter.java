/*
 * Shows floors in the shared name-and-extension row, reading the name from floor_name and tagging
 * each row with its reception_id so a click handler can read that ID back from the view.
 */
package jp.co.dorsania.app.mdtablet.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/*
 * フロア一覧のアダプタ (フロア名と内線番号、タグは受付ID)
 */
public class FloorAdapter extends ReceptionUserAdapter {

	public FloorAdapter(Context context, Cursor c) {
		super(context, c, "floor_name");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		view.setTag(cursor.getString(cursor.getColumnIndexOrThrow("reception_id")));
	}
}
