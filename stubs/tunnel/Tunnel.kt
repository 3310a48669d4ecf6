// Stand-in for the tunnel: the native proxy and the tun device are not on this machine. It holds no
// connection and moves no bytes; it only refuses a profile that names no server to reach.
package com.github.shadowsocks.bg

import com.github.shadowsocks.b.TrafficStats
import com.github.shadowsocks.database.d_2

class Tunnel(private val profile: d_2) {
    val traffic get() = TrafficStats(0, 0)

    fun start() {
        check(profile.v.optString("serverHost").isNotEmpty()) { "No server host" }
    }

    fun stop() {}
}
