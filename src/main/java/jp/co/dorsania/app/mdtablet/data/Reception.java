/*
 * Keeps reception data in two SQLite tables: one row describing the reception (id, name, update
 * time), and a user table with name, kana, kana_index and extension. getConfigureSQL supplies the
 * schema to the Data base class, and the remaining methods wrap its select, insert, update and
 * delete helpers. Users are looked up by kana_index and sorted by kana. clear blanks the reception
 * row and deletes all users.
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
 * 受付用の共通DBクラス
 */
public class Reception extends Data {
	
	/* クラスのタグ */
	private static final String TAG = "MdoTablet";
	private static final String CLASS_TAG = "Reception";
	
	@Override
	public List<String> getConfigureSQL(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();
		
		// Runs only when oldVersion is 0 or below. An upgrade from any positive version gets an
		// empty list from this class.
		if (oldVersion <= 0) {
			Log.w(TAG, CLASS_TAG + ":getConfigureSQL version = 0");
			sqlList.add(
				"CREATE TABLE IF NOT EXISTS t_reception ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"reception_id TEXT, " +
				"name TEXT, " +
				"update_time TEXT" +
			");");
			// Seeds the single blank reception row that getCursor, updateUpdateTime and clear
			// operate on.
			sqlList.add(
				"INSERT INTO t_reception(reception_id,name,update_time)VALUES('','','');"
			);
			sqlList.add(
				"CREATE TABLE IF NOT EXISTS t_reception_user ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT, " +
				"kana TEXT, " +
				"kana_index TEXT, " +
				"extension TEXT" +
			");");
		}
		
		return sqlList;
	}
	
	/**
	 * 受付情報を抽出
	 */
	public Cursor getCursor(Context context) {
		return select(
			context,
			"t_reception",
			new String[] { "reception_id","name", "update_time" },
			null,
			null,
			null,
			null,
			null,
			"1"
		);
	}
	
	/**
	 * 受付用のユーザ情報を抽出
	 */
	public Cursor getUserCursor(Context context, String kana_index) {
		// These users carry no reception_id, so kana_index alone picks the group.
		return select(
			context,
			"t_reception_user",
			new String[] { "_id", "name", "extension" },
			"kana_index = ?",
			new String[] { kana_index },
			null,
			null,
			"kana ASC",
			null
		);
	}
	
	/**
	 * 受付の更新
	 */
	public void updateUpdateTime(Context context, String time) {
		ContentValues values = new ContentValues();
		values.put("update_time", time);
		// With no where clause, every row is updated, which here means the seeded row.
		update(context, "t_reception", values, null, null);
	}
	
	/**
	 * 受付用ユーザの登録
	 */
	public void newUser(Context context, String name, String kana, String kanaIndex, String extension) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("kana", kana);
		values.put("kana_index", kanaIndex);
		values.put("extension", extension);
		try {
			// On a DataException only a toast appears and nothing is rethrown to the caller.
			insert(context, "t_reception_user", values);
		} catch (DataException e) {
			Toast.makeText(context, "データの保存に失敗しました", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * データをクリア
	 */
	public void clear(Context context) {
		ContentValues initValues = new ContentValues();
		initValues.put("reception_id", "");
		initValues.put("name", "");
		initValues.put("update_time", "");
		// Keeps the row and restores its blank seeded values rather than deleting it.
		update(context, "t_reception", initValues, null, null);
		// ユーザをクリア
		deleteUser(context);
	}
	
	/**
	 * ユーザを削除
	 */
	public void deleteUser(Context context) {
		delete(context, "t_reception_user", null, null);
	}
}
