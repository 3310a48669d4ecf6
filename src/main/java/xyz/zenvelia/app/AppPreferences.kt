/*
 * Wraps the app's private "app" preferences file. Each getInstance call builds a new wrapper over
 * that same file, and every put is applied asynchronously.
 */
package xyz.zenvelia.app

import android.content.Context
import android.content.SharedPreferences

/** The screen's own settings, kept across starts. */
class AppPreferences private constructor(private val prefs: SharedPreferences) {
    /**
     * App.app must already be set, so this needs the Application's onCreate to have run.
     */
    companion object {
        fun getInstance() = AppPreferences(App.app.getSharedPreferences("app", Context.MODE_PRIVATE))
    }

    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue)!!
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)
    fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
