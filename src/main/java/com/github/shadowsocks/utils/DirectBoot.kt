package com.github.shadowsocks.utils

import android.content.Context
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.f.DataStore
import xyz.zenvelia.app.App

/** Keeps a copy of the selected profile in device storage, which a start before the first unlock can read. */
object DirectBoot {
    fun saveSelectedProfile() {
        val profile = ProfileManager.getProfile(DataStore.profileId) ?: return
        App.deviceStorage.getSharedPreferences("direct_boot", Context.MODE_PRIVATE).edit()
            .putString("profile", profile.v.toString()).apply()
    }
}
