/*
 * Stores final survey answers locally in one SQLite table of four text columns, reached through
 * the single helper that getInstance creates. addDataFinalAnswer inserts a row and
 * deleteDataFinalAnswer removes every row with the given survey id. No column is a key, so adding
 * the same survey twice leaves two rows.
 */
package com.weldelin.jakpat.databases

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Final answers kept to be sent later, in the table finalAnswer.
 */
class FinalAnswerDb private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME ($SURVEY_ID TEXT, $SURVEY_HASH TEXT, $TIMESTAMP TEXT, $DATA TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade discards every stored answer rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun addDataFinalAnswer(surveyId: String?, surveyHash: String?, timestamp: String, data: String?) {
        val values = ContentValues()
        values.put(SURVEY_ID, surveyId)
        values.put(SURVEY_HASH, surveyHash)
        values.put(TIMESTAMP, timestamp)
        values.put(DATA, data)
        writableDatabase.insert(TABLE_NAME, null, values)
    }

    fun deleteDataFinalAnswer(surveyId: String?) {
        // Kotlin's toString on a null id gives the text "null", so a null argument matches only
        // rows whose survey_id is that text, not rows stored with a NULL id.
        writableDatabase.delete(TABLE_NAME, "$SURVEY_ID=?", arrayOf(surveyId.toString()))
    }

    companion object {
        private const val DATABASE_NAME = "final_answer.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "finalAnswer"
        private const val SURVEY_ID = "survey_id"
        private const val SURVEY_HASH = "survey_hash"
        private const val TIMESTAMP = "timestamp"
        private const val DATA = "data"

        private var instance: FinalAnswerDb? = null

        /**
         * Synchronized so that two threads making the first call cannot each build a helper.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FinalAnswerDb {
            if (instance == null) {
                // The application context is kept, so the helper does not hold on to the activity
                // or service that asked for it.
                instance = FinalAnswerDb(context.applicationContext)
            }
            return instance!!
        }
    }
}
