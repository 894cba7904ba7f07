/*
 * Issues one ALTER TABLE ADD COLUMN for each entry, in the map's order, so a table created without
 * du gets du INTEGER added.
 */
package statistics;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Mends a table that an older build left: adds the columns that StatisticsDbHelper.checkSchema
 * found missing.
 */
class DbSchemaCallback {
    void onMissingColumns(SQLiteDatabase db, Map<String, String> columns) {
        for (Map.Entry<String, String> column : columns.entrySet()) {
            db.execSQL("ALTER TABLE " + StatisticsDbHelper.TABLE + " ADD COLUMN " + column.getKey() + " " + column.getValue());
        }
    }
}
