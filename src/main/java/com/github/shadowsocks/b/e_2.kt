package com.github.shadowsocks.b

/** Traffic figures: bytes sent and received since the service connected. */
class e_2(val txTotal: Long, val rxTotal: Long)
