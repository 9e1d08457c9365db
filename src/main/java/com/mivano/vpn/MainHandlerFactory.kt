package com.mivano.vpn

import android.os.Handler
import android.os.Looper

/** Main-thread [Handler] for the service's lazy `mainHandler`. */
internal object MainHandlerFactory : () -> Handler {
    /**
     * Bound to the main looper, so posted runnables run on the main thread from any caller.
     */
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
