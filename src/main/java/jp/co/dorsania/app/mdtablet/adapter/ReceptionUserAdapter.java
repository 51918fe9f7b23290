/*
 * Binds each cursor row to an inflated list_item view, writing one name column and the extension
 * column into its two text views. The name column is fixed per instance: name by default, or
 * whatever a subclass passes to the protected constructor.
 */
package jp.co.dorsania.app.mdtablet.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import jp.co.dorsania.app.mdtablet.R;

/*
 * 受付用ユーザ一覧のアダプタ (名前と内線番号)
 */
public class ReceptionUserAdapter extends CursorAdapter {

	private String nameColumn = null;

	public ReceptionUserAdapter(Context context, Cursor c) {
		this(context, c, "name");
	}

	protected ReceptionUserAdapter(Context context, Cursor c, String nameColumn) {
		super(context, c, 0);
		this.nameColumn = nameColumn;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
	}

	/**
	 * getColumnIndexOrThrow makes a cursor that lacks the name or extension column fail with
	 * IllegalArgumentException rather than bind an empty row.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.list_item_name)).setText(cursor.getString(cursor.getColumnIndexOrThrow(nameColumn)));
		((TextView) view.findViewById(R.id.list_item_extension)).setText(cursor.getString(cursor.getColumnIndexOrThrow("extension")));
	}
}
