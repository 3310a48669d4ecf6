package com.github.shadowsocks.database

import org.json.JSONObject

/** A profile: what the app connects with, kept by [ProfileManager] as one JSON object. */
class d_2(val v: JSONObject = JSONObject()) {
    val id get() = v.optInt("id")

    fun b(id: Int) { v.put("id", id) }
    fun a(port: Int) { v.put("port", port) }
    fun o(password: String) { v.put("password", password) }
    fun l(method: String) { v.put("method", method) }
    fun j(shadowURL: String) { v.put("shadowURL", shadowURL) }
    fun f(http: String) { v.put("http", http) }
    fun b(authURL: String) { v.put("authURL", authURL) }
    fun a(accountURL: String) { v.put("accountURL", accountURL) }
    fun d(expireDate: String) { v.put("expireDate", expireDate) }
    fun d(ipv6: Boolean) { v.put("ipv6", ipv6) }
    fun c(udp: Boolean) { v.put("udp", udp) }
    fun m(profileName: String) { v.put("profileName", profileName) }
    fun k(username: String) { v.put("username", username) }
    fun i(serverHost: String) { v.put("serverHost", serverHost) }
    fun c(deviceId: String) { v.put("deviceId", deviceId) }
    fun n(tweak: String) { v.put("tweak", tweak) }

    /** The account URL, which the expiry check asks with ?username=. */
    fun g(): String = v.optString("accountURL")
    fun s(): String = v.optString("username")
}
