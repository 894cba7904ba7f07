/*
 * Keeps recorded events in the statistics table of statistics.db until the server takes them, one
 * row per bean keyed by uuid. COLUMNS drives both the CREATE TABLE in onCreate and checkSchema,
 * which passes any columns an older table lacks to DbSchemaCallback. saveAll and deleteAll each
 * run in a single transaction. The three queries pick rows by status and by whether upid is set,
 * oldest rowid first, which gives pending, failed or older-version rows.
 */
package statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.common.common.statistic.StatisticsBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The events that wait for upload: one row per StatisticsBean, keyed by its uuid. A row without
 * an upid has not been sent; a row with one was sent in a batch that was not accepted.
 */
public class StatisticsDbHelper extends SQLiteOpenHelper {
    static final String TABLE = "statistics";
    // Column name and type, one for each field of StatisticsBean.
    static final Map<String, String> COLUMNS = new LinkedHashMap<>();

    static {
        // The primary key on uuid is what makes CONFLICT_REPLACE in saveAll replace a row rather
        // than add one.
        COLUMNS.put("uuid", "TEXT PRIMARY KEY");
        COLUMNS.put("upid", "TEXT");
        COLUMNS.put("event", "TEXT");
        COLUMNS.put("label", "TEXT");
        COLUMNS.put("tstamp", "INTEGER");
        COLUMNS.put("date", "TEXT");
        COLUMNS.put("status", "INTEGER");
        COLUMNS.put("ver", "TEXT");
        COLUMNS.put("times", "INTEGER");
        COLUMNS.put("du", "INTEGER");
    }

    public StatisticsDbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        // The version stays at 1 and onUpgrade is empty, so existing tables get new columns only
        // through checkSchema.
        super(context, "statistics.db", factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (");
        for (Map.Entry<String, String> column : COLUMNS.entrySet()) {
            sql.append(column.getKey()).append(' ').append(column.getValue()).append(", ");
        }
        // Each column ends in a comma and a space, so the last two characters are cut before the
        // closing parenthesis: ...du INTEGER, becomes ...du INTEGER).
        db.execSQL(sql.substring(0, sql.length() - 2) + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Hands the callback the columns of the bean that the table lacks, if any.
     */
    public void checkSchema(SQLiteDatabase db, DbSchemaCallback callback) {
        Set<String> present = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null)) {
            while (cursor.moveToNext()) {
                present.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        // Works on a copy so that removing the present names leaves COLUMNS intact; a table
        // without du leaves just du INTEGER.
        Map<String, String> missing = new LinkedHashMap<>(COLUMNS);
        missing.keySet().removeAll(present);
        if (!missing.isEmpty()) {
            callback.onMissingColumns(db, missing);
        }
    }

    /**
     * Inserts each bean, or replaces the row with its uuid, in one transaction.
     */
    public void saveAll(Collection<StatisticsBean> beans) {
        SQLiteDatabase db = this.getWritableDatabase();
        // An exception skips setTransactionSuccessful, and endTransaction then rolls back every
        // row written in this call.
        db.beginTransaction();
        try {
            for (StatisticsBean bean : beans) {
                ContentValues values = new ContentValues();
                values.put("uuid", bean.getUuid());
                values.put("upid", bean.getUpid());
                values.put("event", bean.getEvent());
                values.put("label", bean.getLabel());
                values.put("tstamp", bean.getTstamp());
                values.put("date", bean.getDate());
                values.put("status", bean.getStatus());
                values.put("ver", bean.getVer());
                values.put("times", bean.getTimes());
                values.put("du", bean.getDu());
                // REPLACE deletes the row with this uuid and inserts the new one. A re-saved bean
                // therefore gets a new rowid and moves to the end of the rowid order the queries
                // use.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll(List<StatisticsBean> beans) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (StatisticsBean bean : beans) {
                db.delete(TABLE, "uuid = ?", new String[]{bean.getUuid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows of that status that were sent in a batch that was not accepted.
     */
    public List<StatisticsBean> queryFailed(int status) {
        // No limit is passed, so every failed row of that status comes back.
        return this.query("status = ? AND upid IS NOT NULL", null, String.valueOf(status));
    }

    /**
     * Unsent rows of that status recorded under an app version other than the given one.
     */
    public List<StatisticsBean> queryOtherVersions(int status, int limit, String version) {
        // The limit becomes the SQL LIMIT. A row whose ver is NULL never matches ver != ?, since a
        // comparison with NULL is never true in SQL.
        return this.query("status = ? AND upid IS NULL AND ver != ?", String.valueOf(limit), String.valueOf(status), version);
    }

    /**
     * Unsent rows of that status.
     */
    public List<StatisticsBean> queryPending(int status, int limit) {
        return this.query("status = ? AND upid IS NULL", String.valueOf(limit), String.valueOf(status));
    }

    private List<StatisticsBean> query(String selection, String limit, String... args) {
        List<StatisticsBean> beans = new ArrayList<>();
        // Null columns select all columns. Ordering by rowid returns the rows in the order they
        // were last written.
        try (Cursor c = this.getReadableDatabase().query(TABLE, null, selection, args, null, null, "rowid", limit)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // getAsLong and the similar getters give null for a NULL column, and the boxed
                // setters keep that null.
                DatabaseUtils.cursorRowToContentValues(c, row);
                StatisticsBean bean = new StatisticsBean();
                bean.setUuid(row.getAsString("uuid"));
                bean.setUpid(row.getAsString("upid"));
                bean.setEvent(row.getAsString("event"));
                bean.setLabel(row.getAsString("label"));
                bean.setTstamp(row.getAsLong("tstamp"));
                bean.setDate(row.getAsString("date"));
                bean.setStatus(row.getAsInteger("status"));
                bean.setVer(row.getAsString("ver"));
                bean.setTimes(row.getAsInteger("times"));
                bean.setDu(row.getAsLong("du"));
                beans.add(bean);
            }
        }
        return beans;
    }
}
