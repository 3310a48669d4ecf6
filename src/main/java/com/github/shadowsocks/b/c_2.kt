package com.github.shadowsocks.b

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.github.shadowsocks.a.Core
import com.github.shadowsocks.bg.ServiceBinder
import com.github.shadowsocks.bg.f_2

/** The connection to the service of the current mode; [handler] runs the traffic updates. */
class c_2(private val handler: Handler, private val listenForDeath: Boolean) : ServiceConnection {
    /** What a client is told by the service. */
    interface a {
        fun a(expectedState: f_2, profileName: String?, msg: String?)
        fun a(service: com.github.shadowsocks.b.a)
        /** The service disconnected. */
        fun d()
        /** The service's binder died. */
        fun e()
        /** The traffic of the profile is final. */
        fun a(profileId: Long)
        fun a(profileId: Long, stats: e_2)
    }

    private var callback: a? = null
    private var binder: ServiceBinder? = null
    private var interval = 0L
    private val update = object : Runnable {
        override fun run() {
            val binder = binder ?: return
            callback?.a(binder.profileId, binder.traffic)
            handler.postDelayed(this, interval)
        }
    }

    fun a(context: Context, callback: a) {
        if (this.callback != null) return
        this.callback = callback
        context.bindService(Intent(context, Core.serviceClass), this, Context.BIND_AUTO_CREATE)
    }

    fun a(context: Context) {
        val callback = callback ?: return
        binder?.callbacks?.remove(callback)
        context.unbindService(this)
        this.callback = null
        binder = null
        handler.removeCallbacks(update)
    }

    /** Sets how often traffic is reported, in milliseconds; 0 stops the reports. */
    fun a(interval: Long) {
        this.interval = interval
        handler.removeCallbacks(update)
        if (interval > 0) handler.post(update)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        val binder = service as ServiceBinder
        val callback = callback ?: return
        this.binder = binder
        binder.callbacks.add(callback)
        callback.a(binder)
        a(interval)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        binder = null
        callback?.d()
    }

    override fun onBindingDied(name: ComponentName) {
        if (listenForDeath) callback?.e()
    }
}
