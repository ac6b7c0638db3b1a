/*
 * Records like and dislike events for stream items in one SQLite table, expres_likes, matched by
 * song and interpret. createLike adds one row per call with the current time and a 1 or 0 flag.
 * getStreamItemBySongAndInterpret reads a row back through map. deleteOld prunes rows older than a
 * configured interval, and a version upgrade drops and recreates the table, discarding all stored
 * likes.
 */
package org.fenrovik.expreslib.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.util.Date

import org.fenrovik.expreslib.Config
import org.fenrovik.expreslib.model.StreamItem

internal class LikeDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private val projection = arrayOf("_id", "song", "interpret", "time", "like")

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }


    /**
     * Each call inserts a new row and keeps earlier rows for the same song and interpret, so one
     * item can have several rows. Failures are logged, and the database is closed in finally.
     */
    fun createLike(streamItem: StreamItem?, like: Boolean) {
        if (streamItem == null) {
            return
        }
        val db = writableDatabase
        try {
            val values = ContentValues()
            values.put("song", streamItem.song)
            values.put("interpret", streamItem.interpret)
            values.put("time", System.currentTimeMillis().toString())
            // The boolean is stored as 1 or 0 in an INTEGER column, and map reads it back as true
            // only for 1.
            values.put("like", if (like) 1 else 0)

            db.insert("expres_likes", null, values)
        } catch (e: Exception) {
            Log.e(TAG, "Liked stream item creating failed", e)
        } finally {
            db.close() // Closing database connection
        }
    }

    /**
     * Returns the first matching row mapped to an item. It returns null when no row matches or
     * anything throws, including a time that map cannot parse. Only the cursor is closed here.
     */
    fun getStreamItemBySongAndInterpret(song: String, interpret: String): StreamItem? {
        var streamItem: StreamItem? = null
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase
                    .query("expres_likes",
                            projection,
                            // Columns for the WHERE clause
                            "song=? AND interpret=?",
                            // The values for the WHERE clause
                            arrayOf<String>(song, interpret),
                            // don't group the rows
                            null,
                            // don't filter by row groups
                            null,
                            // The sort order
                            null,
                            // No row limit
                            null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
            }
            if (cursor != null && cursor.count > 0) {
                streamItem = map(cursor)
            }
        } catch (e: Exception) {
            return null
        } finally {
            closeCursor(cursor)
        }

        return streamItem
    }

    private fun closeCursor(cursor: Cursor?) {
        if (cursor != null) {
            cursor.close()
        }
    }

    fun deleteStreamItem(streamItem: StreamItem) {
        val db = writableDatabase
        db.delete("expres_likes", "_id = ?", arrayOf(streamItem.id.toString()))
        db.close()
    }

    /**
     * Expects the cursor to already sit on a row that holds every projection column.
     */
    private fun map(cursor: Cursor): StreamItem {
        val columnId = cursor.getColumnIndex("_id")
        val id = cursor.getLong(columnId)
        val columnSong = cursor.getColumnIndex("song")
        val song = cursor.getString(columnSong)
        val columnInterpret = cursor.getColumnIndex("interpret")
        val interpret = cursor.getString(columnInterpret)
        val columnTime = cursor.getColumnIndex("time")
        val time = cursor.getString(columnTime)

        val result = StreamItem(id, song, interpret)

        // A null time gives a null likedTime. Otherwise the text is parsed as epoch milliseconds,
        // e.g. "1000" becomes Date(1000), and non-numeric text throws NumberFormatException, which
        // the caller turns into null.
        if (time == null) {
            result.likedTime = null
        } else {
            val date = time.toLong()
            result.likedTime = Date(date)
        }

        val columnLike = cursor.getColumnIndex("like")
        result.liked = cursor.getInt(columnLike) == 1
        return result
    }

    /**
     * Deletes rows whose time is at or before now minus Config.FAVOURITES_DELETE_INTERVAL. For
     * example, with now at 10,000 and an interval of 3,000, the cutoff is 7,000. There is no
     * catch, so a failure propagates after the database is closed.
     */
    fun deleteOld() {
        val db = writableDatabase
        try {
            val numberOfRows = db.delete("expres_likes", "time" + " <= ?", arrayOf((System.currentTimeMillis() - Config.FAVOURITES_DELETE_INTERVAL).toString()))
            // The log reports how many rows delete removed, which is 0 when nothing was old
            // enough.
            Log.i(TAG, numberOfRows.toString() + " old liked stream items deleted")
        } finally {
            db.close()
        }
    }

    companion object {

        private const val TAG = "LikedDbHelper"

        private const val DATABASE_VERSION = 1

        private const val DATABASE_NAME = "ExpresLikes.db"

        private const val TEXT_TYPE = " TEXT"
        private const val COMMA_SEP = ","
        /**
         * Builds "CREATE TABLE expres_likes (_id INTEGER PRIMARY KEY,song TEXT,interpret TEXT,time
         * TEXT,like INTEGER )". time holds epoch milliseconds as text.
         */
        private const val SQL_CREATE_ENTRIES = "CREATE TABLE " + "expres_likes" + " (" + "_id" + " INTEGER PRIMARY KEY" + COMMA_SEP + "song" + TEXT_TYPE + COMMA_SEP + "interpret" + TEXT_TYPE + COMMA_SEP + "time" + TEXT_TYPE + COMMA_SEP + "like" + " INTEGER" + " )"

        private const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + "expres_likes"
    }
}
