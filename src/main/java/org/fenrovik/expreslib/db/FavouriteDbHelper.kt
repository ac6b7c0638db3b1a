/*
 * Stores favourite stream items in one SQLite table, expres_favourites, which is created from
 * SQL_CREATE_ENTRIES and dropped and rebuilt on any version upgrade. Callers add an item with
 * createFavourite, look one up by song and interpret, list all of them with optional sorting, or
 * delete one by row id. Each public method gets a database from the helper and closes it before
 * returning. Listing also deletes extra rows that share a song and interpret, keeping only the
 * first one met in the chosen sort order.
 */
package org.fenrovik.expreslib.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import org.fenrovik.expreslib.model.StreamItem

/**
 * The expres database contains a table to store the favourites.
 */
internal class FavouriteDbHelper(context: Context) : SQLiteOpenHelper(context,
        DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * These are the columns the queries read back. Readers fetch values by name through
     * getColumnIndex, so the order here does not matter to them.
     */
    private val projection = arrayOf("_id", "song", "interpret", "image", "youtube", "date")

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Any version change discards every stored favourite, because the table is dropped and
     * recreated empty rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }


    /**
     * A null item is ignored without any log. use closes the database when the block ends,
     * including when an exception is thrown.
     */
    fun createFavourite(streamItem: StreamItem?) {
        if (streamItem != null) {
            writableDatabase.use { db ->
                val values = ContentValues()
                values.put("song", streamItem.song)
                values.put("interpret", streamItem.interpret)
                values.put("image", streamItem.thumbUrl)
                values.put("youtube", streamItem.youtube)
                // The date is the insert time in epoch milliseconds, stored as text to match the
                // TEXT column type.
                values.put("date", System.currentTimeMillis().toString())

                // _id is left out so SQLite assigns it. insert returns -1 on failure instead of
                // throwing.
                val rowId = db.insert("expres_favourites", null, values)

                if (rowId > 0L) {
                    Log.i(TAG, "Stream with song "+ streamItem.song +" added")
                } else {
                    Log.i(TAG, "Stream with song "+ streamItem.song +" not added")
                }
                // The returned row id is written back even when the insert fails, so a failed
                // insert leaves the item with id -1.
                streamItem.id = rowId
            }
        }
    }

    /**
     * Returns only the first matching row, or null when no row matches or the query throws. Errors
     * are logged, and both the cursor and the database are closed in finally.
     */
    fun getStreamItemBySongAndInterpret(song: String, interpret: String): StreamItem? {
        var cursor: Cursor? = null
        val db = readableDatabase
        var streamItem: StreamItem? = null
        try {
            cursor = db.query("expres_favourites",
                    // Columns to return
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
            if (cursor != null && cursor.moveToFirst()) {
                val columnId = cursor.getColumnIndex("_id")
                val id = cursor.getLong(
                        columnId)
                val columnSong = cursor.getColumnIndex("song")
                val itemSong = cursor.getString(
                        columnSong)
                val columnInterpret = cursor.getColumnIndex("interpret")
                val itemInterpret = cursor.getString(
                        columnInterpret)
                val columnImage = cursor.getColumnIndex("image")
                val image = cursor.getString(columnImage)
                val columnYout = cursor.getColumnIndex("youtube")
                val youtube = cursor.getString(columnYout)
                // youtube is passed as a named argument, so any constructor parameters not given
                // here keep their defaults.
                streamItem = StreamItem(id, itemSong, itemInterpret, image, youtube = youtube)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to query stream item", e)
        } finally {
            close(cursor)
            db.close()
        }
        return streamItem
    }

    /**
     * Synchronized because the method both reads and deletes rows, so two calls on the same helper
     * cannot interleave their cleanup. A writable database is needed for the deletes.
     */
    @Synchronized
    fun getAllStreamItems(sortColumn: SortColumn?, sortOrder: SortOrder?): List<StreamItem> {
        var cursor: Cursor? = null
        val db = writableDatabase
        val streamItemList = ArrayList<StreamItem>()
        val songSet = HashSet<Pair<String?, String?>>()
        try {
            var sortString: String? = null
            // Rows are ordered only when both arguments are non-null; otherwise sortString stays
            // null and SQLite returns rows in no set order. The enum name is appended as the
            // direction, e.g. SONG_TITLE with DESC gives "song DESC".
            if (sortColumn != null && sortOrder != null) {
                // Date sorting orders by _id, not by the date column. SQLite normally assigns
                // growing rowids on insert, so this follows insertion order.
                if (sortColumn == SortColumn.DATE) {
                    sortString = "_id " + sortOrder
                }


                if (sortColumn == SortColumn.SONG_TITLE) {
                    sortString = "song " + sortOrder
                }
            }

            cursor = db.query("expres_favourites",
                    projection, null, null, null, null, sortString)
            val duplicates = ArrayList<StreamItem>()

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val columnId = cursor.getColumnIndex("_id")
                    val id = cursor.getLong(columnId)
                    val columnSong = cursor.getColumnIndex("song")
                    val song = cursor.getString(columnSong)
                    val columnInterpret = cursor.getColumnIndex("interpret")
                    val interpret = cursor.getString(columnInterpret)
                    val columnImage = cursor.getColumnIndex("image")
                    val image = cursor.getString(columnImage)
                    val columnYout = cursor.getColumnIndex("youtube")
                    val youtube = cursor.getString(columnYout)

                    val result = StreamItem(id, song, interpret, image, youtube = youtube)
                    // The key is the song and interpret pair. The first row met in the chosen sort
                    // order is kept, and later rows with the same key are marked for deletion.
                    val songName = result.song to result.interpret

                    // For example, say rows with _id 3 and _id 7 hold the same song and interpret,
                    // sorted DATE DESC. Row 7 is met first and returned, while row 3 goes to
                    // duplicates and is deleted below. Pair compares by value, so a null song or
                    // interpret still forms a valid key.
                    if (!songSet.contains(songName)) {
                        songSet.add(songName)
                        streamItemList.add(result)
                    } else {
                        duplicates.add(result)
                    }

                } while (cursor.moveToNext())
            }

            // Remove duplicate entries of the same song and interpret
            val ids = duplicates
                    .mapNotNull { duplicate -> duplicate.id?.toString() }


            // The deletes run after the cursor loop has finished, one statement per id. An
            // exception here is logged, and the list built so far is still returned.
            for (id in ids) {
                db.delete("expres_favourites", "_id = ?", arrayOf(id))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not read favourite items", e)
        } finally {
            close(cursor)
            db.close()
        }

        // The list holds only the kept rows, never the deleted duplicates.
        return streamItemList
    }

    /**
     * Deletes by row id alone, so the item must carry the id it got at insert or read time.
     */
    fun deleteStreamItem(streamItem: StreamItem) {
        val db = writableDatabase
        db.delete("expres_favourites", "_id = ?", arrayOf(streamItem.id.toString()))
        db.close()
    }

    private fun close(cursor: Cursor?) {
        if (cursor != null) {
            cursor.close()
        }
    }

    /**
     * The available sort columns.
     */
    enum class SortColumn {
        DATE,
        SONG_TITLE
    }

    /**
     * Ascending or descending.
     */
    enum class SortOrder {
        ASC,
        DESC
    }

    companion object {
        private var TAG = "FavouriteDbHelper"

        /**
         * The Constant DATABASE_VERSION.
         */
        private const val DATABASE_VERSION = 1

        /**
         * The Constant DATABASE_NAME.
         */
        private const val DATABASE_NAME = "ExpresFavourites.db"
        private const val COMMA_SEP = ","
        private const val TEXT_TYPE = " TEXT"
        /**
         * Builds "CREATE TABLE expres_favourites (_id INTEGER PRIMARY KEY,song TEXT,interpret
         * TEXT,image TEXT,youtube TEXT,date TEXT )". Declaring _id as INTEGER PRIMARY KEY makes it
         * the SQLite rowid.
         */
        private const val SQL_CREATE_ENTRIES = "CREATE TABLE " + "expres_favourites" + " (" +
                "_id" + " INTEGER PRIMARY KEY" +
                COMMA_SEP + "song" + TEXT_TYPE +
                COMMA_SEP + "interpret" + TEXT_TYPE +
                COMMA_SEP + "image" + TEXT_TYPE +
                COMMA_SEP + "youtube" + TEXT_TYPE +
                COMMA_SEP + "date" + TEXT_TYPE +
                " )"

        /**
         * IF EXISTS lets onUpgrade run even when the table is missing.
         */
        private const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + "expres_favourites"
    }
}
