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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.util.UUID

private val context get() = RuntimeEnvironment.getApplication()

private fun addInstance(baseUrl: String, interval: Long = 900_000, isRttEnabled: Boolean = true) =
    SdkInstance(InstanceMeta("${UUID.randomUUID()}"), baseUrl, isRttEnabled, true, interval)
        .also { SdkInstanceManager.allInstances[it.instanceMeta.instanceId] = it }

/** Does the host's part for one instance synced from [campaigns] that tracks [events]; gives each line it prints. */
private fun runAsHost(campaigns: File, vararg events: String): List<String> {
    val lines = mutableListOf<String>()
    val server = CampaignServer(campaigns)
    SdkInstanceManager.allInstances.clear()
    val instance = addInstance(server.baseUrl)
    RttModule().initialiseModule(context)
    LifecycleManager.onAppBackground(context)
    val jobScheduler = context.getSystemService(JobScheduler::class.java)!!
    val printJobs = { jobScheduler.allPendingJobs.forEach { lines += "Job ${it.id}: ${it.minLatencyMillis}, ${it.maxExecutionDelayMillis}" } }
    printJobs()
    jobScheduler.cancelAll()
    val job = Robolectric.buildService(RttSyncJob::class.java).create().get()
    job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
    for (i in 1..500) if (!shadowOf(job).isJobFinished) Thread.sleep(20)
    lines += "Finished: ${shadowOf(job).isJobFinished}, trigger events: " +
        RttInstanceProvider.getRepositoryForInstance(context, instance).cache.triggerEvents
    printJobs()
    val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    for (name in events) {
        val (posted, scheduled) = notifications.allNotifications.size to alarms.scheduledAlarms.size
        RttModule().showTrigger(context, instance, Event(name)).get()
        notifications.allNotifications.drop(posted)
            .forEach { lines += "$name: posted ${it.extras.getString(EXTRA_TITLE)}: ${it.extras.getString(EXTRA_TEXT)}" }
        alarms.scheduledAlarms.drop(scheduled).forEach { lines += "$name: scheduled at ${it.triggerAtTime}" }
    }
    server.stop()
    return lines.onEach(::println)
}

/** The README's example. */
@RunWith(RobolectricTestRunner::class)
class RttExample {
    @Test
    fun run() {
        val events = System.getProperty("events", "add_to_cart,purchase").split(",")
        runAsHost(File(System.getProperty("campaigns", "stubs/campaigns.json")), *events.toTypedArray())
    }
}

@RunWith(RobolectricTestRunner::class)
class RttTest {
    private fun campaigns(answers: String = "", globalDelay: Int = 0, showDelay: Int = 0) =
        File.createTempFile("campaigns", ".json").apply {
            writeText("""{"global_delay":$globalDelay,"campaigns":[{"campaign_id":"c","trigger_event":"buy","expiry_time":4102444800000,
                "delivery_controls":{"max_count":5,"min_delay":0,"show_delay":$showDelay},"payload":{"title":"stored"}}],
                "answers":{$answers}}""")
        }

    @Test
    fun appBackgroundSchedulesSyncJobWhenAnInstanceHasTheModule() {
        SdkInstanceManager.allInstances.clear()
        RttModule().initialiseModule(context)
        addInstance("", 60_000, isRttEnabled = false)
        LifecycleManager.onAppBackground(context)
        val jobScheduler = context.getSystemService(JobScheduler::class.java)!!
        assertTrue(jobScheduler.allPendingJobs.isEmpty())
        addInstance("")
        LifecycleManager.onAppBackground(context)
        assertEquals(RttSyncJob::class.java.name, jobScheduler.allPendingJobs.single().service.className)
        assertEquals(60_000, jobScheduler.allPendingJobs.single().minLatencyMillis)
    }

    @Test
    fun syncJobThenTrackedEventsShowServerPayloadElseStoredOne() = assertEquals(
        listOf(
            "Job 91001: 900000, 4500000",
            "Finished: true, trigger events: [add_to_cart, purchase]",
            "Job 91001: 900000, 4500000",
            "add_to_cart: posted 10% off your cart: Check out in the next hour",
            "purchase: posted Thank you: Your order is on its way"
        ),
        runAsHost(File("stubs/campaigns.json"), "add_to_cart", "purchase", "view")
    )

    @Test
    fun nothingShownOutOfSegmentOrInsideGlobalDelayAndShowDelayIsScheduled() {
        val outOfSegment = """"c":{"user_in_segment":false,"show_notification":true}"""
        assertEquals(3, runAsHost(campaigns(outOfSegment), "buy").size)
        assertEquals(listOf("buy: posted stored: "), runAsHost(campaigns(globalDelay = 60_000), "buy", "buy").drop(3))
        assertTrue(runAsHost(campaigns(showDelay = 60_000), "buy")[3].startsWith("buy: scheduled"))
    }
}
