/*
 * Backs preference screens and the service with one settings file in device storage, and tells
 * each registered listener the key after every put. Only the string and int accessors are
 * overridden. serviceMode defaults to "vpn" and profileId defaults to 0. prefs is fetched again on
 * each access, so App.deviceStorage must be set before the first read.
 */
package com.github.shadowsocks.f

import android.content.Context
import androidx.preference.PreferenceDataStore
import xyz.zenvelia.app.App

/** The app's data store: the service mode and the selected profile, kept in device storage for the service. */
object DataStore : PreferenceDataStore() {
    private val listeners = LinkedHashSet<DataStoreListener>()
    private val prefs get() = App.deviceStorage.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun addListener(listener: DataStoreListener) { listeners.add(listener) }
    fun removeListener(listener: DataStoreListener) { listeners.remove(listener) }

    /** The service mode, "vpn" or "proxy". */
    val serviceMode get() = getString("serviceMode", "vpn")!!
    var profileId
        get() = getInt("profileId", 0)
        set(value) = putInt("profileId", value)

    override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)
    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
        changed(key)
    }
    override fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)
    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
        changed(key)
    }

    /**
     * Listeners are told from a copy, so one may remove itself while being notified.
     */
    private fun changed(key: String) = listeners.toList().forEach { it.onKeyChanged(this, key) }
}
