/*
 * Stores floor directory data in four SQLite tables: one floor-list row holding an id, name and
 * update time, the floors themselves, reception entries, and the users of each reception.
 * getConfigureSQL supplies the schema to the Data base class, and the other methods wrap its
 * select, insert, update and delete helpers. Floors and reception users point to a reception only
 * by matching reception_id text; no foreign key is declared. clear blanks the list row and empties
 * the other three tables, so new rows can then be inserted from scratch.
 */
package jp.co.dorsania.app.mdtablet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorsania.app.mdtablet.base.Data;

/* 
 * フロア用の共通DBクラス
 */
public class Floor extends Data {
	
	/* クラスのタグ */
	private static final String TAG = "MdoTablet";
	private static final String CLASS_TAG = "Floor";
	
	@Override
	public List<String> getConfigureSQL(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();
		
		// Only an oldVersion of 100 or below gets these statements; for example, oldVersion 0 or
		// 100 yields all five statements, while 101 yields an empty list.
		if (oldVersion <= 100) {
			Log.w(TAG, CLASS_TAG + ":getConfigureSQL version = 100");
			sqlList.add(
				"CREATE TABLE IF NOT EXISTS t_floor_list ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"floor_list_id TEXT, " +
				"floor_list_name TEXT, " +
				"update_time TEXT" +
			");");
			// Seeds one blank list row. getCursor, updateUpdateTime and clear all work on this row
			// without a where clause.
			sqlList.add(
				"INSERT INTO t_floor_list(floor_list_id,floor_list_name,update_time)VALUES('','','');"
			);
			sqlList.add(
				"CREATE TABLE IF NOT EXISTS t_floor ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"display_order INTEGER, " +
				"floor_list_id TEXT, " +
				"floor_name TEXT, " +
				"extension TEXT, " +
				"reception_id TEXT" +
			");");
			sqlList.add(
				"CREATE TABLE IF NOT EXISTS t_floor_reception ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"reception_id TEXT, " +
				"name TEXT, " +
				"update_time TEXT" +
			");");
			sqlList.add(
				"CREATE TABLE IF NOT EXISTS t_floor_reception_user ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"reception_id TEXT, " +
				"name TEXT, " +
				"kana TEXT, " +
				"kana_index TEXT, " +
				"extension TEXT" +
			");");
		}
		
		return sqlList;
	}
	
	/**
	 * フロアリスト情報を抽出
	 */
	public Cursor getCursor(Context context) {
		return select(
			context,
			"t_floor_list",
			new String[] { "floor_list_id","floor_list_name", "update_time" },
			null,
			null,
			null,
			null,
			null,
			"1"
		);
	}
	
	/**
	 * フロア情報を抽出
	 */
	public Cursor getFloorCursor(Context context) {
		// Returns every floor with no filter. Because display_order is INTEGER, numeric text
		// stored there sorts by number, so 2 comes before 10.
		return select(
			context,
			"t_floor",
			new String[] { "_id", "display_order", "floor_list_id", "floor_name", "extension", "reception_id" },
			null,
			null,
			null,
			null,
			"display_order ASC",
			null
		);
	}
	
	/**
	 * 受付情報を抽出
	 */
	public Cursor getReceptionCursor(Context context, String reception_id) {
		// Looks up a reception by its reception_id, as stored on each floor row, and returns the
		// same three columns that newReception writes.
		return select(
			context,
			"t_floor_reception",
			new String[] { "reception_id", "name", "update_time" },
			"reception_id = ?",
			new String[] { reception_id },
			null,
			null,
			null,
			"1"
		);
	}
	
	/**
	 * 受付用のユーザ情報を抽出
	 */
	public Cursor getReceptionUserCursor(Context context, String reception_id, String kana_index) {
		// Both reception_id and kana_index must match exactly, so only users of one reception
		// under one index group come back, ordered by kana.
		return select(
			context,
			"t_floor_reception_user",
			new String[] { "_id", "name", "extension" },
			"reception_id = ? and kana_index = ?",
			new String[] { reception_id, kana_index },
			null,
			null,
			"kana ASC",
			null
		);
	}
	
	/**
	 * フロアリストの更新
	 */
	public void updateUpdateTime(Context context, String time) {
		ContentValues values = new ContentValues();
		values.put("update_time", time);
		// With no where clause, every row in t_floor_list gets the new time. Normally that is only
		// the seeded row.
		update(context, "t_floor_list", values, null, null);
	}
	
	/**
	 * フロアの登録
	 */
	public void newFloor(Context context, String displayOrder, String floorListId, String name, String extension, String reception_id) {
		ContentValues values = new ContentValues();
		// displayOrder arrives as text, but SQLite's INTEGER affinity stores numeric text like
		// "10" as a number, which keeps getFloorCursor's ordering numeric.
		values.put("display_order", displayOrder);
		values.put("floor_list_id", floorListId);
		values.put("floor_name", name);
		values.put("extension", extension);
		values.put("reception_id", reception_id);
		// A DataException is shown only as a short toast and is not rethrown. The method returns
		// normally either way.
		try {
			this.insert(context, "t_floor", values);
		} catch (DataException e) {
			Toast.makeText(context, "データの保存に失敗しました", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 受付の登録
	 */
	public void newReception(Context context, String receptionId, String name, String time) {
		ContentValues values = new ContentValues();
		values.put("reception_id", receptionId);
		values.put("name", name);
		values.put("update_time", time);
		try {
			this.insert(context, "t_floor_reception", values);
		} catch (DataException e) {
			Toast.makeText(context, "データの保存に失敗しました", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 受付用のユーザの登録
	 */
	public void newReceptionUser(Context context, String receptionId, String name, String kana, String kanaIndex, String extension) {
		ContentValues values = new ContentValues();
		values.put("reception_id", receptionId);
		values.put("name", name);
		values.put("kana", kana);
		values.put("kana_index", kanaIndex);
		values.put("extension", extension);
		try {
			this.insert(context, "t_floor_reception_user", values);
		} catch (DataException e) {
			Toast.makeText(context, "データの保存に失敗しました", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * データをクリア
	 */
	public void clear(Context context) {
		// フロアリストをクリア
		ContentValues initValues = new ContentValues();
		initValues.put("floor_list_id", "");
		initValues.put("floor_list_name", "");
		initValues.put("update_time", "");
		// Resets the list row to blanks instead of deleting it, so the seeded row stays in place
		// for getCursor and updateUpdateTime.
		update(context, "t_floor_list", initValues, null, null);
		// フロアをクリア
		deleteFloor(context);
		// 受付をクリア
		deleteReception(context);
		// 受付用ユーザをクリア
		deleteReceptionUser(context);
	}
	
	/**
	 * フロアを削除
	 */
	public void deleteFloor(Context context) {
		// Null selection and arguments remove every floor row; deleteReception and
		// deleteReceptionUser do the same for their tables.
		delete(context, "t_floor", null, null);
	}
	
	/**
	 * 受付を削除
	 */
	public void deleteReception(Context context) {
		delete(context, "t_floor_reception", null, null);
	}
	
	/**
	 * 受付用ユーザを削除
	 */
	public void deleteReceptionUser(Context context) {
		delete(context, "t_floor_reception_user", null, null);
	}
}
