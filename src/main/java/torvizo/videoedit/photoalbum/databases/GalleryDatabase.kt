/*
 * Keeps gallery.db at version 1 with a media table and a favorites table, each unique by full
 * path. Any upgrade drops both tables and recreates them empty. Each method opens the writable
 * database and closes it through use when done. insert replaces an existing media row for the same
 * path, while insertAll skips favourites already stored. getFavorites reads the media table's
 * is_favorite flag, not the favorites table.
 */
package torvizo.videoedit.photoalbum.databases

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import torvizo.videoedit.photoalbum.models.Favorite
import torvizo.videoedit.photoalbum.models.Medium

/** The media the app has seen (with favourite and recycle-bin marks) and the favourites. */
class GalleryDatabase(context: Context) : SQLiteOpenHelper(context, "gallery.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE media (id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, full_path TEXT UNIQUE, parent_path TEXT, " +
                    "last_modified INTEGER, size INTEGER, type INTEGER, is_favorite INTEGER DEFAULT 0, deleted_ts INTEGER DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, full_path TEXT UNIQUE, filename TEXT, parent_path TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS media")
        db.execSQL("DROP TABLE IF EXISTS favorites")
        onCreate(db)
    }

    fun getFavorites() = writableDatabase.use { db ->
        db.rawQuery("SELECT full_path, filename, parent_path FROM media WHERE is_favorite = 1", null).use {
            val media = ArrayList<Medium>()
            while (it.moveToNext()) {
                // Only the path, name and parent are filled in; the other Medium fields keep their
                // defaults.
                media.add(Medium(path = it.getString(0), name = it.getString(1), parentPath = it.getString(2), isFavorite = true))
            }
            media
        }
    }

    fun insert(medium: Medium) = writableDatabase.use {
        val values = ContentValues().apply {
            put("filename", medium.name)
            put("full_path", medium.path)
            put("parent_path", medium.parentPath)
            put("last_modified", medium.modified)
            put("size", medium.size)
            put("type", medium.type)
            // Booleans are stored as 1 or 0, which matches the is_favorite = 1 check.
            put("is_favorite", medium.isFavorite)
            put("deleted_ts", medium.deletedTS)
        }
        // CONFLICT_REPLACE deletes the old row with the same full_path, so the new row gets a new
        // id.
        it.insertWithOnConflict("media", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Removes the row of the path, and with a folder the rows of all that it holds. */
    fun deleteMediumPath(path: String) = writableDatabase.use {
        // Deleting /DCIM/Trip removes /DCIM/Trip and /DCIM/Trip/x.jpg, but not /DCIM/Trips.
        it.delete("media", "full_path = ? OR full_path LIKE ?", arrayOf(path, "$path/%"))
    }

    /** Purges the recycle bin's rows of what was binned before the timestamp. */
    fun deleteOldRecycleBinItems(timestamp: Long) = writableDatabase.use {
        // A deleted_ts of 0 marks a medium outside the bin, so those rows are never purged.
        it.delete("media", "deleted_ts != 0 AND deleted_ts < ?", arrayOf(timestamp.toString()))
    }

    fun insertAll(favorites: List<Favorite>) = writableDatabase.use { db ->
        favorites.forEach {
            val values = ContentValues().apply {
                put("full_path", it.fullPath)
                put("filename", it.filename)
                put("parent_path", it.parentPath)
            }
            // CONFLICT_IGNORE leaves any favourite already stored for the path unchanged.
            db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }
}
