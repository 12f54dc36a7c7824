/*
 * JobScheduler service for the background campaign sync. It starts the shared sync with itself as
 * the completion listener, and ends the job only when that listener is called back.
 */
package com.moengage.rtt.internal

import android.app.job.JobParameters
import android.app.job.JobService
import com.moengage.core.internal.listeners.OnJobCompleteListener
import com.moengage.core.internal.model.JobMeta
import com.moengage.core.internal.model.MoEJobParameters

internal class RttSyncJob : JobService(), OnJobCompleteListener {

    override fun onStartJob(params: JobParameters): Boolean {
        BackgroundSyncManager.onBackgroundSync(applicationContext, MoEJobParameters(params, this))
        // True tells the system that work continues after return, so the job stays running until
        // jobComplete calls jobFinished.
        return true
    }

    /**
     * False asks the system not to reschedule a job it stops early.
     */
    override fun onStopJob(params: JobParameters) = false

    /**
     * The reschedule flag chosen by the sync goes straight to jobFinished.
     */
    override fun jobComplete(jobMeta: JobMeta) =
        jobFinished(jobMeta.jobParameters, jobMeta.isRescheduleRequired)
}
