/*
 * Per-instance controller. Background sync pulls campaigns through the repository on the calling
 * thread. Each event is handed to EventProcessor as a job submitted to the instance's task
 * handler.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance

internal class RttController(private val sdkInstance: SdkInstance) {

    fun onBackgroundSync(context: Context) {
        // Any exception, network or parsing, is logged and dropped. The repository saves only
        // after the remote call returns, so a failed sync leaves the stored campaigns and the
        // cache as they were.
        try {
            RttInstanceProvider.getRepositoryForInstance(context, sdkInstance).syncCampaigns()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "RTT_3.4.0_RttController onBackgroundSync() : " }
        }
    }

    /**
     * The result of submit is returned, so a caller can wait for the event to be processed.
     */
    fun showTrigger(context: Context, event: Event) = sdkInstance.taskHandler.submit(
        Job("RTT_SHOW_TRIGGER", true) { EventProcessor(sdkInstance).processEvent(context, event) }
    )
}
