/*
 * Keeps the in-progress answers of unfinished surveys in a SQLite table, reached through the
 * single helper that getInstance creates. A caller adds a row with addDataTempAnswer, rewrites its
 * data, last question id and hash with updateDataTempAnswer, and removes it with
 * deleteDataTempAnswer. Update and delete match on survey_id, so each of them touches every row
 * with that id. The table itself does not keep survey_id unique.
 */
package com.weldelin.jakpat.databases

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The temporary answers of unfinished surveys, one row per survey in local_temp_answer.
 */
class SaveStateDb private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME ($SURVEY_ID TEXT, $SURVEY_HASH TEXT, " +
                "$LAST_QUESTION_ID INTEGER, $TIMESTAMP TEXT, $DATA TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping the table on upgrade discards the saved answers of every unfinished survey.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * The insert always adds a new row, even when one already exists for the survey id.
     */
    fun addDataTempAnswer(surveyId: String?, surveyHash: String?, lastQuestionId: Int, timestamp: String, data: String?) {
        val values = ContentValues()
        values.put(SURVEY_ID, surveyId)
        values.put(SURVEY_HASH, surveyHash)
        values.put(LAST_QUESTION_ID, lastQuestionId)
        values.put(TIMESTAMP, timestamp)
        values.put(DATA, data)
        writableDatabase.insert(TABLE_NAME, null, values)
    }

    /**
     * The timestamp stays as it was at insert. If no row has the id, nothing changes and no row is
     * added.
     */
    fun updateDataTempAnswer(data: String?, surveyId: String?, lastQuestionId: Int, surveyHash: String?) {
        val values = ContentValues()
        values.put(DATA, data)
        values.put(LAST_QUESTION_ID, lastQuestionId)
        values.put(SURVEY_HASH, surveyHash)
        // A null surveyId is matched as the text "null", as in the delete below.
        writableDatabase.update(TABLE_NAME, values, "$SURVEY_ID=?", arrayOf(surveyId.toString()))
    }

    fun deleteDataTempAnswer(surveyId: String?) {
        writableDatabase.delete(TABLE_NAME, "$SURVEY_ID=?", arrayOf(surveyId.toString()))
    }

    companion object {
        private const val DATABASE_NAME = "save_state.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "local_temp_answer"
        private const val SURVEY_ID = "survey_id"
        private const val SURVEY_HASH = "survey_hash"
        private const val LAST_QUESTION_ID = "last_question_id"
        private const val TIMESTAMP = "timestamp"
        private const val DATA = "data"

        private var instance: SaveStateDb? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SaveStateDb {
            if (instance == null) {
                // The application context is kept so that the shared helper does not hold on to an
                // activity.
                instance = SaveStateDb(context.applicationContext)
            }
            return instance!!
        }
    }
}
