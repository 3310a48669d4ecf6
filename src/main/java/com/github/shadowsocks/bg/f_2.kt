package com.github.shadowsocks.bg

/** The service state; the service reports it as an index into values(), so the order is fixed. */
enum class f_2 {
    Idle, Connecting, Connected, Stopping, Stopped;

    /** Whether the service can be stopped in this state. */
    fun canStop() = this == Connecting || this == Connected
}
