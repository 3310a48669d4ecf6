package com.github.shadowsocks.bg

/** The service in proxy mode: the same commands and clients, declared without the VPN binding. */
class ProxyService : VpnService()
