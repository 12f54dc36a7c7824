// Stand-in for the core SDK's app lifecycle tracking.
package com.moengage.core.internal.lifecycle

import android.content.Context
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import java.util.concurrent.CopyOnWriteArraySet

object LifecycleManager {
    private val listeners = CopyOnWriteArraySet<AppBackgroundListenerInternal>()

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) = listeners.add(listener)

    fun onAppBackground(context: Context) {
        GlobalState.isForeground = false
        listeners.forEach { it.onAppBackground(context) }
    }
}
