// Stand-in for the core SDK's global state and executor.
package com.moengage.core.internal.global

import java.util.concurrent.Executors

object GlobalResources {
    val executor = Executors.newCachedThreadPool()
}

object GlobalState {
    @Volatile var isForeground = false
}
