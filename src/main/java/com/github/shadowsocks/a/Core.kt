package com.github.shadowsocks.a

import android.content.Intent
import com.github.shadowsocks.bg.ProxyService
import com.github.shadowsocks.bg.ServiceBinder
import com.github.shadowsocks.bg.VpnService
import xyz.zenvelia.app.App
import com.github.shadowsocks.f.DataStore

/** Core: selects the profile, and starts or stops the service of the current mode. */
object Core {
    val serviceClass get() = if (DataStore.serviceMode == "vpn") VpnService::class.java else ProxyService::class.java

    fun switchProfile(id: Int) { DataStore.profileId = id }
    fun startService() { App.app.startService(Intent(App.app, serviceClass)) }
    fun stopService() { App.app.startService(Intent(App.app, serviceClass).setAction(ServiceBinder.ACTION_STOP)) }
}
