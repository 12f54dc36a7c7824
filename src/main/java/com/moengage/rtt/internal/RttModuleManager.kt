package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger

/**
 * A common module manager class for all the instances of the Rtt module.
 * It manages triggering background sync operation when the app goes to the background.
 */
internal object RttModuleManager : AppBackgroundListenerInternal {

    private const val tag = "RTT_3.4.0_RttModuleManager"

    private val lock = Any()

    private var hasInitialised = false

    fun initialiseModule() {
        // A lock-free fast path; the flag is checked again under the lock before registering.
        if (hasInitialised) {
            return
        }
        synchronized(lock) {
            if (hasInitialised) {
                return
            }
            Logger.print { "$tag initialiseModule() : Initialising Rtt module" }
            // Registering only once means each app-background event leads to a single scheduling
            // call.
            LifecycleManager.addBackgroundListener(this)
            hasInitialised = true
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        BackgroundSyncManager.scheduleBackgroundSync(context)
    }
}
