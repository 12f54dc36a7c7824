// Stand-in for the core SDK's models.
package com.moengage.core.internal.model

import android.app.job.JobParameters
import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.listeners.OnJobCompleteListener
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

class InstanceMeta(val instanceId: String)

class SdkInstance(
    val instanceMeta: InstanceMeta,
    val baseUrl: String,
    val isRttEnabled: Boolean = true,
    val isBackgroundSyncEnabled: Boolean = true,
    val backgroundSyncInterval: Long = 900_000,
    val isSdkEnabled: Boolean = true
) {
    val logger = Logger()
    val taskHandler = TaskHandler()
}

class Event(val name: String, val attributes: JSONObject = JSONObject())

class JobMeta(val jobParameters: JobParameters, val isRescheduleRequired: Boolean)

class MoEJobParameters(val jobParameters: JobParameters, val jobCompleteListener: OnJobCompleteListener)
