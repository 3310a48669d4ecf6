package com.github.shadowsocks.bg

import android.content.Intent
import android.os.IBinder

/** The service in VPN mode: the system binds it as a VPN, the app as [ServiceBinder]. */
open class VpnService : android.net.VpnService() {
    private val binder = ServiceBinder(this)

    override fun onBind(intent: Intent): IBinder? = if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        binder.command(intent)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        binder.stop()
        super.onDestroy()
    }
}
