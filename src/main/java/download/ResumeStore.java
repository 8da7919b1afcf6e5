package download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

// Download history: the ETag and length of each file being downloaded, by its path.
public class ResumeStore extends SQLiteOpenHelper {

    public ResumeStore(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table history (path text primary key,etag text,length integer);");
    }

    public ETagInfo load(File file) {
        SQLiteDatabase db = null;
        Cursor cs = null;

        try {
            db = getReadableDatabase();
            cs = db.query("history", new String[]{"etag", "length"}, "path=?", new String[]{file.getAbsolutePath()}, null, null, null);
            if (cs.moveToFirst()) {
                return new ETagInfo(cs.getString(cs.getColumnIndex("etag")), cs.getLong(cs.getColumnIndex("length")));
            }
            return null;
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public void save(File file, ETagInfo info) {
        ContentValues args = new ContentValues();
        args.put("path", file.getAbsolutePath());
        args.put("etag", info.etag);
        args.put("length", info.length);
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.replace("history", null, args);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
    }
}
