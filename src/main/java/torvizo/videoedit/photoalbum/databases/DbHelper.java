/*
 * SQLite storage for a PIN and for hidden media path pairs, kept in the database FOTO_VIDEO_DATA.
 * It creates a users_ table of PIN strings and a media_path table that pairs an old path with a
 * new path. The PIN methods insert, check and update users_ rows, and checkSetupPin reports
 * whether any PIN row exists. The media methods record a pair, list the new paths as Medium
 * objects newest first, look up the old path for a new path, and delete pairs by new path. Most
 * methods open the database and close it before returning.
 */
package torvizo.videoedit.photoalbum.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import torvizo.videoedit.photoalbum.models.Medium;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

    // database version
    public static final int VERSION = 1;
    // database name
    public static final String DATABASE_NAME = "FOTO_VIDEO_DATA";

    /**
     * checkSetupPin treats any row in this table as a PIN having been set up.
     */
    public static final String TABLE_USER = "users_";
    public static final String TABLE_MEDIA_PATH = "media_path";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PIN = "pin";
    /**
     * This is the lookup key for getOldPath and deleteItemHidden, and it is the path
     * getAllHiddenMedia lists; old_path is only ever returned by getOldPath.
     */
    public static final String COLUMN_NEW_PATH = "new_path";
    public static final String COLUMN_OLD_PATH = "old_path";


    public DbHelper(Context context) {
        // Raising VERSION makes SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_PIN_TABLE = "CREATE TABLE " + TABLE_USER + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_PIN
                + " TEXT" + ") ";
        db.execSQL(CREATE_PIN_TABLE);

        String CREATE_MEDIA_TABLE = "CREATE TABLE " + TABLE_MEDIA_PATH + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_OLD_PATH
                + " TEXT," + COLUMN_NEW_PATH+ " TEXT"+ ") ";
        db.execSQL(CREATE_MEDIA_TABLE);
    }

    /**
     * Both tables are dropped and recreated, so every stored PIN and path pair is lost on any
     * version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_PATH);

        onCreate(db);
    }


    /**
     * Returns the new row id, or -1 if the insert fails. No existing row is checked, so repeated
     * calls store several PINs, and checkPin accepts any of them.
     */
    public long insertPinCode(String pinCode) {
        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_PIN, pinCode);

        // insert row in users table
        long insert = db.insert(TABLE_USER, null, values);
        db.close(); // Closing database connection

        return insert;
    }

    /**
     * Returns true when at least one users_ row holds exactly this text. The pin is bound through
     * "?", so it is compared as a value and never parsed as SQL.
     */
    public boolean checkPin(String pin) {
        boolean isPinFound = false;
        String selectQuery = "Select * from " + TABLE_USER +" where "+ COLUMN_PIN + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(pin) });
        if (cursor.getCount() <= 0) {
            isPinFound = false;
            cursor.close();
            db.close();
        } else {
            isPinFound = true;
            cursor.close();
            db.close();
        }
        return isPinFound;

    }

    /**
     * Matches the row whose id equals the given string and returns how many rows changed, which is
     * 0 when no row has that id.
     */
    public int updatePin(String id ,String pin) {

        // get writable database as we want to update data
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_PIN, pin);

        // updating row in users table based on id
        return db.update(TABLE_USER, values, COLUMN_ID + " = ?",
                new String[] { id });
    }

    /**
     * queryNumEntries counts every users_ row; one or more means a PIN has been set.
     */
    public boolean checkSetupPin() {
        long numRows = DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_USER);
        if (numRows > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the new row id, or -1 if the insert fails; the same pair can be stored more than
     * once.
     */
    public long insertHiddenMedia(String oldPath, String newPath) {
        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_OLD_PATH, oldPath);
        values.put(COLUMN_NEW_PATH, newPath);

        // insert row in media path table
        long insert = db.insert(TABLE_MEDIA_PATH, null, values);
        db.close(); // Closing database connection

        return insert;
    }

    /**
     * Rows come newest first because AUTOINCREMENT ids only grow and the query sorts by id
     * descending; an empty table skips the loop and returns an empty list.
     */
    public ArrayList<Medium> getAllHiddenMedia() {
        ArrayList<Medium> media = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_MEDIA_PATH + " ORDER BY " + COLUMN_ID + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Medium medium = new Medium();
                String path = cursor.getString(cursor.getColumnIndex(COLUMN_NEW_PATH));
                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));

                // The int column value is widened to the long that Medium expects.
                medium.setId((long) id);
                // The name is what follows the last slash; for example, "/a/b.jpg" gives "b.jpg".
                medium.setName(path.substring(path.lastIndexOf("/") + 1));
                medium.setPath(path);

                // adding to media list
                media.add(medium);
            } while (cursor.moveToNext());
        }

        // close the cursor and the db connection
        cursor.close();
        db.close();

        // return media list
        return media;
    }

    /**
     * Returns "" when no row has this new_path; if several rows match, the first row the query
     * returns is used.
     */
    public String getOldPath(String newPath) {
        String selectQuery = "SELECT  * FROM " + TABLE_MEDIA_PATH + " WHERE " +
                COLUMN_NEW_PATH + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(newPath) });

        String path = "";
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                path = c.getString(c.getColumnIndex(COLUMN_OLD_PATH));
            }
        }

        c.close();
        db.close();
        return path;
    }

    /**
     * Removes every row whose new_path equals the argument, and does nothing when none match.
     */
    public void deleteItemHidden(String newPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MEDIA_PATH, COLUMN_NEW_PATH + " = ?", new String[] { newPath });
        db.close();
    }
}
