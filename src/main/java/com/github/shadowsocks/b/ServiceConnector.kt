/*
 * Binds a client to whichever service class Core picks for the current mode and forwards that
 * service's reports to one Callback. connect must come first: it stores the callback and starts
 * the bind. onServiceConnected then adds the callback to the ServiceBinder's set and restarts
 * traffic polling at the saved interval. disconnect undoes these steps, and a second connect is
 * ignored until it has run. The update runnable reposts itself every interval milliseconds on the
 * given Handler and ends once the binder is gone.
 */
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
class ServiceConnector(private val handler: Handler, private val listenForDeath: Boolean) : ServiceConnection {
    /** What a client is told by the service. */
    interface Callback {
        fun onStateChanged(expectedState: f_2, profileName: String?, msg: String?)
        fun onServiceConnected(service: BoundService)
        /** The service disconnected. */
        fun onServiceDisconnected()
        /** The service's binder died. */
        fun onBinderDied()
        /** The traffic of the profile is final. */
        fun onTrafficPersisted(profileId: Long)
        fun onTrafficUpdated(profileId: Long, stats: TrafficStats)
    }

    private var callback: Callback? = null
    private var binder: ServiceBinder? = null
    /**
     * Kept across binds so that onServiceConnected can resume reports at the same rate through
     * setTrafficInterval.
     */
    private var interval = 0L
    private val update = object : Runnable {
        override fun run() {
            // A null binder ends the loop without reposting, so polling stops after a disconnect
            // or a lost service.
            val binder = binder ?: return
            callback?.onTrafficUpdated(binder.profileId, binder.traffic)
            handler.postDelayed(this, interval)
        }
    }

    fun connect(context: Context, callback: Callback) {
        // A connect made while a callback is already held is dropped rather than replacing it,
        // which keeps the registered callback and the bind paired.
        if (this.callback != null) return
        this.callback = callback
        context.bindService(Intent(context, Core.serviceClass), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        val callback = callback ?: return
        // The callback is removed before unbinding so that the binder stops calling into a client
        // that is leaving.
        binder?.callbacks?.remove(callback)
        context.unbindService(this)
        this.callback = null
        binder = null
        handler.removeCallbacks(update)
    }

    /** Sets how often traffic is reported, in milliseconds; 0 stops the reports. */
    fun setTrafficInterval(interval: Long) {
        this.interval = interval
        // Removing first leaves one pending run at a time. For example, going from 1000 ms to 500
        // ms drops the old loop and posts a new one that runs at once.
        handler.removeCallbacks(update)
        if (interval > 0) handler.post(update)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        val binder = service as ServiceBinder
        // A connection that arrives after disconnect finds no callback and is ignored, leaving
        // binder unset.
        val callback = callback ?: return
        this.binder = binder
        binder.callbacks.add(callback)
        callback.onServiceConnected(binder)
        setTrafficInterval(interval)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        binder = null
        callback?.onServiceDisconnected()
    }

    override fun onBindingDied(name: ComponentName) {
        if (listenForDeath) callback?.onBinderDied()
    }
}
