/*
 * Gives subclasses thin select, insert, update and delete calls on a SQLite file named after the
 * concrete subclass's simple name plus .db. The helper is created on the first call, and the
 * schema comes entirely from getConfigureSQL: it runs on create with old version 0 and on upgrade
 * with the stored version. close drops the helper, so the next call reopens the file.
 */
package jp.co.dorsania.app.mdtablet.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/*
 * DBクラスの基底クラス
 * Each subclass keeps its tables in a database of its own, built from its getConfigureSQL.
 */
public abstract class Data {

	/* データベースのバージョン */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Null before the first database call and again after close; getDatabase recreates it when
	 * needed.
	 */
	private SQLiteOpenHelper helper = null;

	/**
	 * テーブル作成・更新用のSQL
	 */
	public abstract List<String> getConfigureSQL(int oldVersion, int newVersion);

	/**
	 * データを抽出
	 */
	public Cursor select(Context context, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return getDatabase(context).query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * データを登録
	 */
	public void insert(Context context, String table, ContentValues values) throws DataException {
		// SQLiteDatabase.insert returns -1 on failure instead of throwing. That result is turned
		// into a checked DataException that names the table.
		if (getDatabase(context).insert(table, null, values) == -1) {
			throw new DataException(table);
		}
	}

	/**
	 * データを更新
	 */
	public int update(Context context, String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getDatabase(context).update(table, values, whereClause, whereArgs);
	}

	/**
	 * データを削除
	 */
	public int delete(Context context, String table, String whereClause, String[] whereArgs) {
		return getDatabase(context).delete(table, whereClause, whereArgs);
	}

	/**
	 * データベースを閉じる
	 */
	public void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	private SQLiteDatabase getDatabase(Context context) {
		if (helper == null) {
			// The application context keeps the long-lived helper from holding on to an activity
			// that passed its own context in.
			helper = new SQLiteOpenHelper(context.getApplicationContext(), getClass().getSimpleName() + ".db", null, DATABASE_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// An old version of 0 marks a fresh file, so getConfigureSQL is asked for
					// everything from nothing up to DATABASE_VERSION.
					configure(db, 0, DATABASE_VERSION);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					configure(db, oldVersion, newVersion);
				}
			};
		}
		// The first call here is what runs onCreate or onUpgrade; later calls reuse the database
		// the helper already opened.
		return helper.getWritableDatabase();
	}

	private void configure(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Statements run in list order, so a table has to be created before any statement that
		// depends on it.
		for (String sql : getConfigureSQL(oldVersion, newVersion)) {
			db.execSQL(sql);
		}
	}

	/**
	 * 保存に失敗した場合の例外
	 */
	public static class DataException extends Exception {
		public DataException(String table) {
			super("insert into " + table + " failed");
		}
	}
}
