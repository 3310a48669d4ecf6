package com.github.shadowsocks.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import xyz.zenvelia.app.App

/** The profile manager: profiles by id, in a SQLite database of the app's. */
object ProfileManager {
    private const val NAME = "profile.db"
    private var db: SQLiteDatabase? = null

    /** Opens the store, once for each start of the app. */
    fun open() {
        if (db?.path == App.app.getDatabasePath(NAME).path) return
        db = App.app.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS profile (id INTEGER PRIMARY KEY, data TEXT NOT NULL)")
        }
    }

    fun getProfile(id: Int): d_2? = db!!.rawQuery("SELECT data FROM profile WHERE id = ?", arrayOf(id.toString())).use {
        if (it.moveToFirst()) d_2(JSONObject(it.getString(0))) else null
    }

    /** Creates the profile, or updates the one with its id. */
    fun updateProfile(profile: d_2) {
        val values = ContentValues().apply {
            put("id", profile.id)
            put("data", profile.v.toString())
        }
        db!!.insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
