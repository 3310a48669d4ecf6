package com.github.shadowsocks.b

/** The bound service, as its clients see it. */
interface BoundService {
    /** The state, as an index into com.github.shadowsocks.bg.f_2.values(). */
    val state: Int
}
