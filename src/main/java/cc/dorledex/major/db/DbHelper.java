/*
 * Opens or creates a named SQLite database and, when the file is first created, builds three
 * tables: rule files per URL with a refresh time, failed payment verifications, and key/value
 * strings. DbUtils supplies the table names and does all reads and writes.
 */
package cc.dorledex.major.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.dorledex.major.common.util.Logger;

public class DbHelper extends SQLiteOpenHelper {

	private final static String TAG = "MyDbHelper";

	public DbHelper(Context context, String name) {
		// At version 1, onCreate runs only for a new file; onUpgrade is empty, so raising the
		// version here would leave existing tables as they are.
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createVpnLineRuleTable(db);
		createVerifyFailTable(db);
		createStringTable(db);
		Logger.logError(TAG, "规则文件数据库，创建成功");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void createVpnLineRuleTable(SQLiteDatabase db){
		if(db != null){
			db.execSQL("create table if not exists "+DbUtils.TABLE_VPN_LINE_RULE+"(id integer primary key autoincrement,rule_url text,rule_file text,refresh_time INTEGER)");
		}
	}

	private void createVerifyFailTable(SQLiteDatabase db) {
		if(db != null){
			db.execSQL("create table if not exists "+DbUtils.TABLE_VERIFY_FAIL+"(id integer primary key autoincrement,user_id INTEGER,order_id INTEGER,order_code text,pay_platform text,verification text,sign text,paypal_id text,category text,extra text)");
		}
	}

	private void createStringTable(SQLiteDatabase db) {
		if(db != null){
			db.execSQL("create table if not exists "+DbUtils.TABLE_STRING_TABLE+"(id integer primary key autoincrement,_key char(64) not null,value text)");
		}
	}

}
