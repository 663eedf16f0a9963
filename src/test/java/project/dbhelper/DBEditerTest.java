/*
 * Runs DBEditer against a real SQLite file under Robolectric. One test writes a log row and a
 * system-info row through editors on two tables, reads both back, then updates and deletes the log
 * row, with a closeDB in between. Another test checks that a log without a login number is refused
 * with -1. The last builds a version-3 database by hand, with and without a system-info table, and
 * checks that opening it through DBEditer keeps the old log row, gives an empty system-info table
 * and ends at DBHelper.DB_VERSION.
 */
package project.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import project.contains.SystemInfo;
import project.contains.ULogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local log database. */
@RunWith(RobolectricTestRunner.class)
public class DBEditerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logRowsAreKeptListedUpdatedAndDeleted() {
        ULogs log = new ULogs();
        log.DeviceId = "POS-1";
        log.ULogInfo = "printer ready";
        log.LoginNO = "0001";
        // The one-argument constructor works on the log table, as the reads of the info column
        // below show.
        DBEditer logs = new DBEditer(context);
        // insertData gives the new row id, positive on success and -1 on failure, as the
        // null-login test shows.
        long id = logs.insertData(log.toContentValues());
        assertTrue(id > 0);

        SystemInfo info = new SystemInfo();
        info.DeviceId = "POS-1";
        info.Type = "pss";
        info.loginNO = "0001";
        info.UseSize = 12.5;
        info.TotalSize = 512;
        DBEditer infos = new DBEditer(context, DBHelper.TABLE_SYSTEMINFO);
        assertTrue(infos.insertData(info.toContentValues()) > 0);

        // Nulls ask for every column of every row; each Robolectric test starts with empty app
        // data, so exactly one row is expected.
        Cursor rows = logs.findAll(null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("printer ready", rows.getString(rows.getColumnIndexOrThrow("info")));
        // The test set no time, yet the row has one, in yyyy-MM-dd HH:mm:ss form.
        assertTrue(rows.getString(rows.getColumnIndexOrThrow("time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        rows.close();
        rows = infos.findAll(null, null, null);
        rows.moveToFirst();
        // 12.5 is exact in binary floating point, so a delta of 0 is enough.
        assertEquals(12.5, rows.getDouble(rows.getColumnIndexOrThrow("usesize")), 0);
        rows.close();

        ContentValues change = new ContentValues();
        change.put("info", "paper out");
        // updateData gives the number of rows changed; selecting by the id hits exactly one.
        assertEquals(1, logs.updateData(change, "id=?", new String[] { String.valueOf(id) }));
        // Closing here checks that the next findAll reopens the database by itself.
        logs.closeDB();
        rows = logs.findAll(new String[] { "info" }, null, null);
        rows.moveToFirst();
        assertEquals("paper out", rows.getString(rows.getColumnIndexOrThrow("info")));
        rows.close();
        assertEquals(1, logs.deleteData("id=?", new String[] { String.valueOf(id) }));
        rows = logs.findAll(null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        logs.closeDB();
        infos.closeDB();
    }

    @Test
    public void aNullInANotNullColumnIsNotInserted() {
        ULogs log = new ULogs();
        log.DeviceId = "POS-1";
        log.ULogInfo = "no login";
        DBEditer logs = new DBEditer(context);
        // LoginNO was left null and the log table declares loginNO not null, so the insert fails
        // and gives -1 rather than throwing.
        assertEquals(-1, logs.insertData(log.toContentValues()));
        logs.closeDB();
    }

    @Test
    public void upgradingAVersionThreeDatabaseAddsSystemInfosAndKeepsTheLogs() {
        // Once without and once with an older system-info table, each time starting from a deleted
        // file.
        for (boolean hadSystemInfos : new boolean[] { false, true }) {
            upgradeVersionThree(hadSystemInfos);
        }
    }

    private void upgradeVersionThree(boolean hadSystemInfos) {
        context.deleteDatabase(DBHelper.DB_NAME);
        // In a fresh Robolectric environment the databases folder may not exist yet, and
        // openOrCreateDatabase does not create parent folders.
        context.getDatabasePath(DBHelper.DB_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DBHelper.DB_NAME), null);
        // The log table as a version-3 file has it, with every column but id declared not null.
        old.execSQL("create table ulogs(id integer primary key autoincrement, deviceId varchar(80) not null,"
                + " time datetime not null, info text not null, loginNO varchar(20) not null)");
        if (hadSystemInfos) {
            // A system-info table with only an id column, for the case where the upgrade finds one
            // already there.
            old.execSQL("create table systeminfos(id integer primary key autoincrement)");
        }
        ContentValues row = new ContentValues();
        row.put("deviceId", "POS-1");
        row.put("time", "2020-01-01 00:00:00");
        row.put("info", "kept");
        row.put("loginNO", "0001");
        old.insert("ulogs", null, row);
        // DBEditer must now take this file from version 3 to DBHelper.DB_VERSION, which the end of
        // this method checks.
        old.setVersion(3);
        old.close();

        DBEditer editer = new DBEditer(context);
        Cursor rows = editer.findAll(null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        // A filter that matches nothing shows the selection is applied and not ignored.
        rows = editer.findAll(null, "info=?", new String[] { "other" });
        assertEquals(0, rows.getCount());
        rows.close();
        // setTableName moves the same editor and its open connection over to the system-info
        // table.
        editer.setTableName(DBHelper.TABLE_SYSTEMINFO);
        rows = editer.findAll(null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        // sqldb is read directly, to see the version the opened file now carries.
        assertEquals(DBHelper.DB_VERSION, editer.sqldb.getVersion());
        editer.closeDB();
    }
}
