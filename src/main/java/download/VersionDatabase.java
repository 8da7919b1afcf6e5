/*
 * Keeps two integer versions in one SQLite table keyed by idx: row 0 is the installed version and
 * row 1 the pending version. Each getter and setter opens the database, runs a single query or
 * replace, and then closes the cursor and the database in a finally block, so no connection stays
 * open between calls. A slot that was never written reads as 0.
 */
package download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VersionDatabase extends SQLiteOpenHelper {

    public VersionDatabase(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // idx is the primary key, so each slot holds at most one row.
        db.execSQL("create table version (idx integer primary key,version integer);");
    }

    public int getPendingVersion() {
        SQLiteDatabase db = null;
        Cursor cs = null;

        try {
            db = getReadableDatabase();
            // The selection argument is bound as the string "1", and SQLite compares it with the
            // integer key.
            cs = db.query("version", new String[]{"version"}, "idx=?", new String[]{"1"}, null, null, null);
            if (cs.moveToFirst()) {
                return cs.getInt(cs.getColumnIndex("version"));
            }
            // No pending row yet, so 0 is returned.
            return 0;
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public int getInstalledVersion() {
        SQLiteDatabase db = null;
        Cursor cs = null;

        try {
            db = getReadableDatabase();
            cs = db.query("version", new String[]{"version"}, "idx=?", new String[]{"0"}, null, null, null);
            if (cs.moveToFirst()) {
                return cs.getInt(cs.getColumnIndex("version"));
            }
            return 0;
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public void setPendingVersion(int v) {
        ContentValues args = new ContentValues();
        args.put("idx", 1);
        args.put("version", v);
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // replace overwrites any existing row with the same idx instead of adding a second
            // row, so calling this twice with 5 and then 7 leaves one row that reads 7.
            db.replace("version", null, args);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void setInstalledVersion(int v) {
        ContentValues args = new ContentValues();
        args.put("idx", 0);
        args.put("version", Integer.valueOf(v));
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.replace("version", null, args);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Does nothing, so raising the schema version keeps the existing table and its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
    }
}
