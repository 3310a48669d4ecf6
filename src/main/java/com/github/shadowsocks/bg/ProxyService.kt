package com.github.shadowsocks.bg

import android.app.Service
import android.content.Intent

/** The service in proxy mode: the tunnel without the VPN device. */
class ProxyService : Service() {
    private val binder = ServiceBinder(this)

    override fun onBind(intent: Intent) = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        binder.command(intent)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        binder.stop()
        super.onDestroy()
    }
}
