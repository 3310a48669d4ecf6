package com.github.shadowsocks.f

import androidx.preference.PreferenceDataStore

/** Told when a key of the data store changes. */
interface DataStoreListener {
    fun onKeyChanged(store: PreferenceDataStore, key: String)
}
