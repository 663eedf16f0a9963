/*
 * Wraps a SQLite database from DBHelper and runs insert, delete, update and query against one
 * current table. That table is "ulogs" unless the constructor or setTableName picks another. Each
 * operation first reopens the database when the handle is null or closed. closeDB closes both the
 * handle and the helper.
 */
package project.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBEditer {
	DBHelper dbHelper;
	SQLiteDatabase sqldb;
	private String tableName = "ulogs";
	public DBEditer(Context context) {
		try {
			dbHelper = new DBHelper(context);
			if (sqldb == null || (sqldb != null && sqldb.isOpen() != true)) {
				sqldb = dbHelper.getWritableDatabase();
			}
		} catch (Exception err) {
			// A failure to open is only logged, leaving sqldb null; each later operation tries to
			// open it again.
			Log.d("---init db", err.getMessage());
		}
	}
	public DBEditer(Context context,String _tableName) {
		try {
			tableName= _tableName;
			dbHelper = new DBHelper(context);
			if (sqldb == null || (sqldb != null && sqldb.isOpen() != true)) {
				sqldb = dbHelper.getWritableDatabase();
			}
		} catch (Exception err) {
			Log.d("---init db", err.getMessage());
		}
	}
	public void setTableName(String tableName){
		this.tableName = tableName;
	}
	/**
	 * 添加
	 * 
	 * @param cv
	 * @return 主键
	 */
	public long insertData(ContentValues cv) {
		if(sqldb == null || (sqldb != null && sqldb.isOpen() != true))
			sqldb = dbHelper.getWritableDatabase();
        // Stays -1 when SQLiteDatabase.insert reports failure; otherwise it holds the new row id.
        long rt =-1;
		try {
			sqldb.beginTransaction();
			rt = sqldb.insert(tableName, null, cv);
			sqldb.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise the
			// insert is rolled back.
			sqldb.endTransaction();
		}
		return rt;
	}
	/**
	 * 删除
	 * 
	 * @param where
	 * @return 删除条数
	 */
	public int deleteData(String where,String[] args)
	{
		if(sqldb == null || (sqldb != null && sqldb.isOpen() != true))
			sqldb = dbHelper.getWritableDatabase();
		// A null where clause deletes every row of the table.
		return sqldb.delete(tableName,where, args);
	}
	/**
	 * 更新
	 * 
	 * @param cv
	 * @return 更新条数
	 */
	public int updateData(ContentValues cv,String where,String[] args)
	{
		if(sqldb == null || (sqldb != null && sqldb.isOpen() != true))
			sqldb = dbHelper.getWritableDatabase();
		return sqldb.update(tableName,cv,where, args);
	}
	/**
	 * 得到全部
	 */
	public Cursor findAll(String[] columns,String selection,String[] args) 
	{
		// A database reopened here for reading is a readable handle, unlike the writable one the
		// other methods open.
		if(sqldb == null || (sqldb != null && sqldb.isOpen() != true))
			sqldb = dbHelper.getReadableDatabase();
		// The caller owns the returned cursor and must close it.
		Cursor cursor = sqldb.query(tableName,columns,selection,args,null,null,null);
		return cursor;
	}
	public void closeDB(){
		if(sqldb!=null && sqldb.isOpen()){
			sqldb.close();
			dbHelper.close();
		}
	}
	
}
