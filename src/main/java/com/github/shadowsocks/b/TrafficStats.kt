package com.github.shadowsocks.b

/** Traffic figures: bytes sent and received since the service connected. */
class TrafficStats(val txTotal: Long, val rxTotal: Long)
