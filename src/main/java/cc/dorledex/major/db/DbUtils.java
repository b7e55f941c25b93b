/*
 * Stores two kinds of records in the database DbHelper opens: rule-file text keyed by rule URL
 * with the time it was saved, and failed payment verification records keyed by user and order.
 * Each method gets the database from the shared dbHelper and, in most paths, closes it afterwards.
 * syncLineRules matches the rule table to the caller's current lines, deleting rows and returning
 * the URLs that lack content, and saveRuleFile writes content back with a fresh timestamp.
 */
package cc.dorledex.major.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.LineRuleFileState;
import cc.dorledex.major.entity.VerifyParams;
import cc.dorledex.major.entity.VpnLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

	private final static String TAG = DbUtils.class.getSimpleName();

	private DbHelper dbHelper;

	static final String TABLE_VPN_LINE_RULE = "vpn_line_rule";
	static final String TABLE_VERIFY_FAIL = "verify_fail";
	static final String TABLE_STRING_TABLE = "string_table";

	/**
	 * With a null context the constructor returns early and dbHelper stays null, so every method
	 * here would then dereference null.
	 */
	public DbUtils(Context context, String dbname) {
		if (context == null) {
			Logger.logError(TAG, "====DBUtils======context null==");
			return;
		}
		dbHelper = new DbHelper(context, dbname);
	}

	/**
	 * 保存最新的规则文件内容
	 * @param ruleUrl 规则文件的地址
	 * @param ruleFile
	 */
	public synchronized void saveRuleFile(String ruleUrl, String ruleFile) {
		Logger.logError(TAG, "updateRuleFile ");
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The row is looked up first so an existing rule_url is updated in place rather than
			// inserted twice; refresh_time becomes the current time either way, and syncLineRules
			// measures its 24-hour window from it. Being synchronized stops two saves on this
			// instance from both taking the insert branch.
			Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_VPN_LINE_RULE + " WHERE rule_url=?", new String[] { ruleUrl });
			if (cursor.moveToNext()) {
				Logger.logError(TAG, "更新数据库");
				db.execSQL("UPDATE " +TABLE_VPN_LINE_RULE+" SET rule_file = ?, refresh_time = ? WHERE rule_url = ?", new Object[] {
						ruleFile, System.currentTimeMillis(), ruleUrl });
			} else {
				Logger.logError(TAG, "插入数据库");
				db.execSQL("INSERT INTO " +TABLE_VPN_LINE_RULE+"(rule_url , rule_file, refresh_time) VALUES(?, ?, ?)", new Object[] {
						ruleUrl, ruleFile, System.currentTimeMillis() });
			}
			cursor.close();
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns a LineRuleFileState; its fields are filled only when a row matches, and a
	 * null or empty ruleUrl skips the database entirely.
	 */
	public LineRuleFileState getLineRuleFile(String ruleUrl) {
		Logger.logError(TAG, "--getLineRuleFile--" + ruleUrl);

		LineRuleFileState ruleFileState = new LineRuleFileState();

		if (ruleUrl != null && ruleUrl.length() > 0) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.rawQuery("SELECT * FROM " + TABLE_VPN_LINE_RULE + " WHERE rule_url=?", new String[] { ruleUrl });

				if (cursor.moveToNext()) {
					ruleFileState.setRuleUrl(ruleUrl);
					ruleFileState.setRuleFile(cursor.getString(cursor.getColumnIndex("rule_file")));
					ruleFileState.setLastTime(cursor.getLong(cursor.getColumnIndex("refresh_time")));
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {

				if (cursor != null){
					cursor.close();
				}
				if (db != null){
					try {
						if (db.inTransaction()){
							db.endTransaction();
						}
						db.close();
					} catch (Exception e) {

					}
				}
			}

		} else {
			Logger.logError(TAG, "line without lineRule");
		}
		
		return ruleFileState;
	}


	/**
	 * 同步line对应的url和数据库中的一致
	 * 1 不在数据库中的ruleUrl更新到数据库
	 * 2 重新获取长时间没更新的ruleUrl
	 * 3 删除 长时间未使用的ruleUrl
	 * @param urlMap 判断的依据
	 * @return 需要重新获取内容的ruleUrl
	 */
	public Map<String, VpnLine> syncLineRules(Map<String, VpnLine> urlMap) {
		// Example: stored rows A (fresh), B (older than a day) and D, with urlMap {A, B, C}. A is
		// kept, rows B and D are deleted, and the result is {B, C}, meaning every URL in urlMap
		// that has no row once the deletions are done. Rows are only deleted here; nothing is
		// inserted.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = null;
		List<String> delUrlList = new ArrayList<>();
		Map<String, VpnLine> updateLine = new HashMap<>();
		try {
			db.beginTransaction();

			cursor = db.rawQuery("SELECT * FROM " + TABLE_VPN_LINE_RULE, new String[]{});

			while (cursor.moveToNext()) {
				long now = System.currentTimeMillis();
				long dbTime = cursor.getLong(cursor.getColumnIndex("refresh_time"));
				String url = cursor.getString(cursor.getColumnIndex("rule_url"));
				if(urlMap.containsKey(url)){
					// 24*60*60*1000 is 86,400,000 ms, computed as an int and widened when added to
					// dbTime. A row saved at 1,000,000 stays fresh up to now = 87,400,000
					// inclusive and is stale one millisecond later.
					if(now <= (dbTime+24*60*60*1000)){
						continue;
					}else{
						updateLine.put(url, urlMap.get(url));
					}
				}
				// Reached both for stale rows of known URLs and for URLs not in urlMap, so both
				// kinds of row get deleted.
				delUrlList.add(url);
			}

			if(delUrlList.size()>0){
				for(String url : delUrlList){
					if(url != null && url.length()>0) {
						Logger.logError(TAG, "删除" + url);
						db.execSQL("DELETE FROM " + TABLE_VPN_LINE_RULE + " WHERE rule_url=?", new Object[]{url});
					}
				}
			}

			if(urlMap.size()>0){
				for(String url:urlMap.keySet()){
					if(url != null && url.length()>0){
						if (cursor != null){
							cursor.close();
						}
						// The lookup runs after the deletions, so stale URLs now count as missing,
						// just like URLs that were never stored; the previous cursor is closed
						// before the variable is reused.
						cursor = db.rawQuery("SELECT * FROM " + TABLE_VPN_LINE_RULE + " WHERE rule_url=?", new String[]{url});
						if(cursor == null || !cursor.moveToNext()){
							updateLine.put(url,urlMap.get(url));
						}
					}
				}
			}
			// The deletions commit only when this line is reached. After an SQLException they roll
			// back, but updateLine is still returned with whatever was collected before the
			// failure.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (db != null){
				try {
					if (db.inTransaction()){
						db.endTransaction();
					}
					db.close();
				} catch (Exception e) {

				}
			}
		}
		return updateLine;
	}

	/**
	 * 保存验签失败的数据
	 * @param verifyParams
	 */
	public synchronized void saveVerifyFail(VerifyParams verifyParams) {
		// A null argument is ignored. Each call inserts a new row without checking for an existing
		// one, so saving the same user and order twice leaves two rows; getVerifyFail then returns
		// the first one the query yields, and deleteVerifyFail removes both.
		if(verifyParams != null){
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try {
				Logger.logError(TAG, "保存失败验签信息:" + verifyParams);

				db.execSQL("INSERT INTO " +TABLE_VERIFY_FAIL
								+ "(user_id , order_id, order_code, pay_platform, verification, sign, paypal_id, category,extra) " +
								"VALUES(?, ?, ?, ?, ?, ?, ?, ?,?)",
						new Object[] { verifyParams.getUserId(),
								       verifyParams.getOrderId(),
								       verifyParams.getOrderCode(),
								       verifyParams.getPayPlatform(),
								       verifyParams.getVerification(),
								       verifyParams.getSign(),
								       verifyParams.getPaypalId(),
								       verifyParams.getCategory(),
								       verifyParams.getExtra()
								    });

			} catch (SQLException e) {
				if(db != null){
					db.close();
				}
				e.printStackTrace();
			}
		}
	}

	public List<VerifyParams> getVerifyFailsByUser(long userId) {
		// A non-positive userId returns null instead of a list; otherwise the list is empty when
		// nothing matches. userId is bound as text, which SQLite converts to a number when
		// comparing it with the INTEGER user_id column.
		if(userId > 0){
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			List<VerifyParams> vfList = new ArrayList<>();
			try {
				Logger.logError(TAG, "查询用户需要验签的订单");

				cursor = db.rawQuery("SELECT * FROM " + TABLE_VERIFY_FAIL + " WHERE user_id=?", new String[] { String.valueOf(userId) });
				if(cursor != null){
					while (cursor.moveToNext()) {
						VerifyParams vf = new VerifyParams();
						vf.setUserId(userId);
						vf.setOrderId(cursor.getLong(cursor.getColumnIndex("order_id")));
						vf.setOrderCode(cursor.getString(cursor.getColumnIndex("order_code")));
						vf.setPayPlatform(cursor.getString(cursor.getColumnIndex("pay_platform")));
						vf.setVerification(cursor.getString(cursor.getColumnIndex("verification")));
						vf.setSign(cursor.getString(cursor.getColumnIndex("sign")));
						vf.setPaypalId(cursor.getString(cursor.getColumnIndex("paypal_id")));
						vf.setCategory(cursor.getString(cursor.getColumnIndex("category")));
						vf.setExtra(cursor.getString(cursor.getColumnIndex("extra")));

						vfList.add(vf);
					}


				}
			} catch (SQLException e) {
				if(cursor != null){
					cursor.close();
				}
				if(db != null){
					db.close();
				}
				e.printStackTrace();
			}
			return vfList;
		}
		return null;
	}

	public VerifyParams getVerifyFail(Context context, long userId, long orderId) {
		// context is only checked for null and is not used otherwise. The method returns the first
		// row matching both ids, or null when none matches, an id is not positive, or any
		// exception occurs.
		if(context != null && userId > 0 && orderId >0){
			VerifyParams vf = null;
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try {
				
				Cursor cursor = db.rawQuery("select * from "+ TABLE_VERIFY_FAIL +" WHERE user_id=? AND order_id=?", new String[]{String.valueOf(userId), String.valueOf(orderId)});
				if(cursor != null){
					if(cursor.moveToNext()){
						vf = new VerifyParams();
						vf.setUserId(userId);
						vf.setOrderId(cursor.getLong(cursor.getColumnIndex("order_id")));
						vf.setOrderCode(cursor.getString(cursor.getColumnIndex("order_code")));
						vf.setPayPlatform(cursor.getString(cursor.getColumnIndex("pay_platform")));
						vf.setVerification(cursor.getString(cursor.getColumnIndex("verification")));
						vf.setSign(cursor.getString(cursor.getColumnIndex("sign")));
						vf.setPaypalId(cursor.getString(cursor.getColumnIndex("paypal_id")));
						vf.setCategory(cursor.getString(cursor.getColumnIndex("category")));
						vf.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
					}
				}
			} catch (Exception e) {
				vf = null;
				if(db != null){
					db.close();
				}
			}
			return vf;
		}
		return null;
	}

	public void deleteVerifyFail(long deviceId, long orderId) {
		// deviceId is compared with user_id, the column saveVerifyFail fills from getUserId().
		// Every row for the pair is removed, non-positive ids do nothing, and exceptions are
		// swallowed.
		if(deviceId > 0 && orderId > 0) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try {
				db.execSQL("DELETE FROM " + TABLE_VERIFY_FAIL + " WHERE user_id=? AND order_id=?", new Object[]{deviceId, orderId});
			} catch (Exception e) {
				if (db != null) {
					db.close();
				}
			}
		}
	}


}
