/*
 * Schedules and runs periodic background syncing of real-time-trigger campaigns for all SDK
 * instances. scheduleBackgroundSync checks the instances' settings and, if they allow it, queues a
 * JobScheduler job for RttSyncJob after an interval taken from those settings. When that job
 * fires, onBackgroundSync runs on the shared executor: it asks every instance's controller to
 * sync, waits for all of them, schedules the next job and then reports completion. The lock makes
 * each scheduling attempt run alone, whether it comes from an app-background callback or from a
 * finishing job.
 */
package com.moengage.rtt.internal

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build.VERSION_CODES
import android.text.format.DateUtils
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.JobMeta
import com.moengage.core.internal.model.MoEJobParameters
import com.moengage.core.internal.utils.CoreUtils
import java.util.concurrent.CountDownLatch

/**
 * Manages triggering of the campaigns sync operation when the app goes to background.
 */
internal object BackgroundSyncManager {

    private const val TAG = "RTT_3.4.0_BackgroundSyncManager"

    /**
     * Serializes scheduleBackgroundSync, which is reached both from app-background callbacks and
     * from the end of each job run.
     */
    private val lock = Any()

    /**
     * A fixed id means JobScheduler replaces any pending job with this id, so repeated scheduling
     * keeps a single queued job.
     */
    private const val BACKGROUND_JOB_ID = 91001

    /**
     * Call this method when app goes to the background so that campaigns are synced in the background.
     *
     * @param context Context
     */
    fun scheduleBackgroundSync(context: Context) = synchronized(lock) {
        // Exceptions are logged and swallowed, so a failed reschedule inside onBackgroundSync
        // still lets jobComplete be called.
        try {
            val allInstances = SdkInstanceManager.allInstances
            // Both gates must pass. If either fails, the method returns without scheduling and
            // without cancelling a job already queued.
            if (!isFeatureEnabledForAnyInstance(context, allInstances)
                || !isBackgroundDataSyncEnabled(allInstances)
            ) {
                Logger.print { "$TAG scheduleBackgroundSync() : Not scheduling background sync." }
                return@synchronized
            }
            val minimumLatency = getBackgroundSyncInterval(allInstances)
            scheduleFetchJob(context, minimumLatency)
        } catch (e: Exception) {
            Logger.print(LogLevel.ERROR, e) { "$TAG scheduleBackgroundSync() : " }
        }
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    private fun scheduleFetchJob(context: Context, minimumDelayDuration: Long) {
        val serviceComponent = ComponentName(context, RttSyncJob::class.java)
        val builder = JobInfo.Builder(BACKGROUND_JOB_ID, serviceComponent)
        // deadline is one hour past the minimum latency
        builder.setOverrideDeadline(minimumDelayDuration + DateUtils.HOUR_IN_MILLIS)
        // For example, a 15-minute latency means the job runs no earlier than 15 minutes and,
        // through the override deadline, no later than 75 minutes, even if its constraints are not
        // met.
        builder.setMinimumLatency(minimumDelayDuration)
        CoreUtils.addRequiredNetworkTypeToJob(context, builder)
        // JobScheduler rejects persisted jobs from apps without this permission, so persistence
        // across reboots is requested only when it is granted.
        if (CoreUtils.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            builder.setPersisted(true)
        }
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The result code is only logged. A failed schedule is not retried until the next
        // background event or job run.
        val scheduled = jobScheduler.schedule(builder.build())
        Logger.print { "$TAG scheduleFetchJob() : Scheduling result: $scheduled" }
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    fun onBackgroundSync(context: Context, jobParameters: MoEJobParameters) {
        // Order matters: campaigns are synced first, then the next job is queued, and only then is
        // completion reported.
        val runnable = Runnable {
            syncCampaigns(context)
            scheduleBackgroundSync(context) // Reschedule the job
            jobParameters.jobCompleteListener.jobComplete(
                JobMeta(
                    jobParameters.jobParameters,
                    false
                )
            )
        }
        // Runs off the caller's thread because syncCampaigns blocks on a latch.
        GlobalResources.executor.submit(runnable)
    }

    @WorkerThread
    private fun syncCampaigns(context: Context) {
        val allInstances = SdkInstanceManager.allInstances
        // There is one count per instance, and every job counts down exactly once, including when
        // it skips syncing. With zero instances, await returns at once.
        val latch = CountDownLatch(allInstances.size)
        for (instance in allInstances.values) {
            val job = Job("RTT_BACKGROUND_DATA_SYNC", true) {
                // If the app has returned to the foreground by the time the job runs, this
                // instance's sync is skipped.
                if (!GlobalState.isForeground) {
                    val moduleController = RttInstanceProvider.getControllerForInstance(instance)
                    moduleController.onBackgroundSync(context)
                }
                latch.countDown()
            }
            instance.taskHandler.submit(job)
        }
        // Blocks the executor thread until every instance's job has run.
        latch.await()
    }
}
