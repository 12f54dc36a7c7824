/*
 * Module entry point: initialisation goes to RttModuleManager, and each tracked event goes to the
 * controller of the instance it was tracked for.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance

/** The module's entry point, called by the core SDK. */
class RttModule {

    fun initialiseModule(context: Context) = RttModuleManager.initialiseModule()

    fun showTrigger(context: Context, sdkInstance: SdkInstance, event: Event) =
        RttInstanceProvider.getControllerForInstance(sdkInstance).showTrigger(context, event)
}
