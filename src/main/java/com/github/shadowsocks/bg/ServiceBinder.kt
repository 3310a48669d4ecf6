/*
 * Holds the state shared by VpnService and ProxyService: the current state, the tunnel and the set
 * of client callbacks, each of which hears every state change. command routes a start intent:
 * ACTION_STOP stops, and anything else starts unless the state is already Connecting or Connected.
 * start reports Connecting and then Connected. If the profile is missing or the tunnel refuses it,
 * start instead reports Stopped with the error text and stops the service. stop reports Stopping,
 * drops the tunnel, reports the final traffic, then reports Stopped.
 */
package com.github.shadowsocks.bg

import android.app.Service
import android.content.Intent
import android.os.Binder
import com.github.shadowsocks.b.BoundService
import com.github.shadowsocks.b.ServiceConnector
import com.github.shadowsocks.b.TrafficStats
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.f.DataStore

/** What both services share: the state, the tunnel and the clients bound to them. */
class ServiceBinder(private val service: Service) : Binder(), BoundService {
    companion object {
        const val ACTION_STOP = "xyz.zenvelia.app.STOP"
    }

    private var current = f_2.Idle
    override val state get() = current.ordinal
    val callbacks = LinkedHashSet<ServiceConnector.Callback>()
    var profileId = 0L
        private set
    private var profileName: String? = null
    private var tunnel: Tunnel? = null
    val traffic get() = tunnel?.traffic ?: TrafficStats(0, 0)

    private fun report(state: f_2, msg: String? = null) {
        current = state
        // The loop runs over a copy, so a callback may add or remove itself while it is being
        // told.
        callbacks.toList().forEach { it.onStateChanged(state, profileName, msg) }
    }

    /** Handles a start command: a stop, or else a start with the selected profile. */
    fun command(intent: Intent?) {
        if (intent?.action == ACTION_STOP) stop() else if (!current.canStop()) start()
    }

    private fun start() {
        report(f_2.Connecting)
        try {
            ProfileManager.open()
            val profile = ProfileManager.getProfile(DataStore.profileId) ?: throw IllegalStateException("Profile not found")
            profileId = profile.id.toLong()
            profileName = profile.v.optString("profileName")
            tunnel = Tunnel(profile).apply { start() }
            report(f_2.Connected)
        } catch (e: Exception) {
            report(f_2.Stopped, e.message ?: e.toString())
            service.stopSelf()
        }
    }

    fun stop() {
        if (!current.canStop()) return
        report(f_2.Stopping)
        tunnel?.stop()
        tunnel = null
        callbacks.toList().forEach { it.onTrafficPersisted(profileId) }
        report(f_2.Stopped)
        service.stopSelf()
    }
}
