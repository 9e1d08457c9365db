/*
 * Offers log-shaped d, v, i, w and e calls as @JvmStatic members, so Java callers can invoke them
 * statically; their arguments are still evaluated but nothing is written.
 */
package com.mivano.utils

/**
 * Логирование отключено: все методы — no-op.
 */
internal object OffLog {
    @JvmStatic
    fun d(tag: String, msg: String) {}
    @JvmStatic
    fun v(tag: String, msg: String) {}
    @JvmStatic
    fun i(tag: String, msg: String) {}
    @JvmStatic
    fun w(tag: String, msg: String) {}
    @JvmStatic
    fun w(tag: String, msg: String, t: Throwable) {}
    @JvmStatic
    fun e(tag: String, msg: String) {}
    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable) {}
}
