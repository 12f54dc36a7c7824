/*
 * Robolectric tests that run the module end to end against a local CampaignServer. runAsHost
 * registers an instance, initialises the module, backgrounds the app, lists pending jobs and runs
 * the sync job by hand. It then fires each event and records, one line each, the notifications and
 * alarms the event causes. RttExample prints those lines for the events and campaign file given as
 * system properties; RttTest compares them with expected lines.
 */
package com.moengage.rtt.internal

import android.app.AlarmManager
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.server.CampaignServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File

private val context get() = RuntimeEnvironment.getApplication()

/**
 * The nanoTime id is new on every call, so each instance gets its own entry in allInstances. The
 * positional flags are RTT enabled, background sync enabled and the sync interval.
 */
private fun addInstance(baseUrl: String, interval: Long = 900_000, isRttEnabled: Boolean = true) =
    SdkInstance(InstanceMeta("${System.nanoTime()}"), baseUrl, isRttEnabled, true, interval)
        .also { SdkInstanceManager.allInstances[it.instanceMeta.instanceId] = it }

/** The host's part: gives each line that it prints. */
private fun runAsHost(campaigns: File, vararg events: String): List<String> {
    val lines = mutableListOf<String>()
    val server = CampaignServer(campaigns)
    val instance = addInstance(server.baseUrl)
    RttModule().initialiseModule(context)
    LifecycleManager.onAppBackground(context)
    val jobScheduler = context.getSystemService(JobScheduler::class.java)!!
    // Describes each pending job by id, service class, minimum latency and maximum execution
    // delay.
    val jobs = {
        jobScheduler.allPendingJobs.map {
            with(it) { "Job $id ${service.className}: $minLatencyMillis, $maxExecutionDelayMillis" }
        }
    }
    lines += jobs()
    // Cleared after the first listing, so the second listing shows only jobs scheduled again
    // during the sync run.
    jobScheduler.cancelAll()
    val job = Robolectric.buildService(RttSyncJob::class.java).create().get()
    // JobParameters has no public constructor, so Robolectric builds an empty one.
    job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
    // Waits up to 500 × 20 ms, that is 10 seconds, for the sync to call jobFinished.
    for (i in 1..500) if (!shadowOf(job).isJobFinished) Thread.sleep(20)
    lines += "Finished: ${shadowOf(job).isJobFinished}, trigger events: " +
        RttInstanceProvider.getRepositoryForInstance(context, instance).cache.triggerEvents
    lines += jobs()
    val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    for (name in events) {
        // Counts are taken before each event, so only notifications and alarms added by this event
        // are reported under its name.
        val (posted, scheduled) = notifications.allNotifications.size to alarms.scheduledAlarms.size
        // get() blocks until the submitted event job has run, so its notification or alarm exists
        // before counting.
        RttModule().showTrigger(context, instance, Event(name)).get()
        notifications.allNotifications.drop(posted).map { it.extras }
            .forEach { lines += "$name: posted ${it.getString(EXTRA_TITLE)}: ${it.getString(EXTRA_TEXT)}" }
        alarms.scheduledAlarms.drop(scheduled).forEach { lines += "$name: scheduled at ${it.triggerAtMs}" }
    }
    server.stop()
    // The lines are printed too, so RttExample shows them.
    return lines.onEach(::println)
}

@RunWith(RobolectricTestRunner::class)
class RttExample {
    @Test
    fun run() {
        // Defaults are used when the events or campaigns property is unset.
        val events = System.getProperty("events", "add_to_cart,purchase").split(",")
        runAsHost(File(System.getProperty("campaigns", "stubs/campaigns.json")), *events.toTypedArray())
    }
}

@RunWith(RobolectricTestRunner::class)
class RttTest {
    /**
     * Copies the sample campaign file, replacing the first "key": word value. For example,
     * sample("global_delay", "60000") writes "global_delay": 60000.
     */
    private fun sample(key: String = "", value: String = "") = File.createTempFile("campaigns", ".json").apply {
        writeText(File("stubs/campaigns.json").readText().replaceFirst(Regex("\"$key\": \\w+"), "\"$key\": $value"))
    }

    @Before
    fun setUp() = SdkInstanceManager.allInstances.clear()

    @Test
    fun syncJobScheduledOnceAnInstanceHasTheModuleThenTrackedEventsShowServerPayloadElseStoredOne() {
        // With only this RTT-off instance registered, backgrounding schedules no job.
        addInstance("", 60_000, isRttEnabled = false)
        RttModule().initialiseModule(context)
        LifecycleManager.onAppBackground(context)
        assertTrue(context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.isEmpty())
        // The latency 60000 is the RTT-off instance's interval, not the 900000 of the instance
        // runAsHost adds. So the shortest interval over all registered instances is used.
        val job = "Job 91001 ${RttSyncJob::class.java.name}: 60000, 3660000"
        // The job is listed before and after the sync, and the view event adds no line.
        val expected = listOf(
            job,
            "Finished: true, trigger events: [add_to_cart, purchase]",
            job,
            "add_to_cart: posted 10% off: Today only",
            "purchase: posted Thank you: Your order is on its way"
        )
        assertEquals(expected, runAsHost(sample(), "add_to_cart", "purchase", "view"))
    }

    @Test
    fun nothingShownOutOfSegmentOrInsideGlobalDelayAndShowDelayIsScheduled() {
        // Three lines are only the two job listings and the sync line, so an out-of-segment answer
        // posts nothing.
        assertEquals(3, runAsHost(sample("user_in_segment", "false"), "add_to_cart").size)
        // purchase is shown first, and add_to_cart arriving within the 60000 ms global delay shows
        // nothing. drop(3) skips the job and sync lines.
        val insideGlobalDelay = runAsHost(sample("global_delay", "60000"), "purchase", "add_to_cart")
        assertEquals(listOf("purchase: posted Thank you: Your order is on its way"), insideGlobalDelay.drop(3))
        // With a 60000 ms show delay, the event schedules an alarm instead of posting.
        assertTrue(runAsHost(sample("show_delay", "60000"), "add_to_cart")[3].startsWith("add_to_cart: scheduled"))
    }
}
