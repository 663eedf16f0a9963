/*
 * Creates and versions the uretails.db SQLite file used by DBEditer. A fresh database gets both
 * the ulogs and systeminfos tables. The column names here must match the keys that ULogs and
 * SystemInfo put in their ContentValues.
 */
package project.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper
{
	public final static String DB_NAME = "uretails.db";
	/**
	 * Raising this number makes existing databases run onUpgrade on next open.
	 */
	public static final int DB_VERSION = 4; 

	public static final String TABLE_LOGS = "ulogs";
	/**
	 * Every column except id is not null, so an insert whose deviceId, info or loginNO is null
	 * fails the constraint.
	 */
	private static final String LOGS_CREATE_TABLE_SQL = "create table "+TABLE_LOGS+"(" + "id integer primary key autoincrement," +
			"deviceId varchar(80) not null," + "time datetime not null,"+ "info text not null,loginNO varchar(20) not null"+");";
	
	public static final String TABLE_SYSTEMINFO = "systeminfos";
	/**
	 * Guarded by if not exists, so running it again from onUpgrade is harmless; info is nullable
	 * here, unlike in ulogs.
	 */
	private static final String SYSTEM_INFO_CREATE_TABLE_SQL ="create table if not exists " + TABLE_SYSTEMINFO+"(" +
	 "id integer primary key autoincrement," +
     "deviceId varchar(80) not null," +
     "time datetime not null,"+
     "usesize DECIMAL(10,5) not null,"+
     "totalsize DECIMAL(10,5) not null,"+
     "type varchar(20) not null,"+
     "info text,loginNO varchar(20) not null"+
     ");";
	public DBHelper(Context context)
	{
		// CursorFactory设置为null,使用默认值
		super(context, DB_NAME, null, DB_VERSION);
	}

	// 数据库第一次被创建时onCreate会被调用
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i("Log","第一次运行,没有数据库,生成数据库");
		db.execSQL(LOGS_CREATE_TABLE_SQL);
		db.execSQL(SYSTEM_INFO_CREATE_TABLE_SQL);
	}

	// 系统发现现有数据库版本低于DB_VERSION时,即会调用onUpgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i("updateLog", "数据库更新了！");
		// An upgrade from any older version only creates systeminfos where it is missing. ulogs and
		// its rows are left as they are.
		db.execSQL(SYSTEM_INFO_CREATE_TABLE_SQL);//新的更新表
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The default SQLiteOpenHelper behaviour throws an exception, so opening a database
		// written with a higher version fails.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}
}
