package com.moengage.rtt.internal

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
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
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RttTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val jobScheduler get() = context.getSystemService(JobScheduler::class.java)!!
    private val sample = File("stubs/campaigns.json")

    @Before
    fun setUp() = SdkInstanceManager.allInstances.clear()

    private fun addInstance(campaigns: File? = null, interval: Long = 900_000, isRttEnabled: Boolean = true) =
        SdkInstance(
            InstanceMeta(UUID.randomUUID().toString()),
            campaigns?.let { CampaignServer(it).baseUrl }.orEmpty(), isRttEnabled, true, interval
        ).also { SdkInstanceManager.allInstances[it.instanceMeta.instanceId] = it }

    /** Syncs a new instance from [file], else from one campaign for "buy", tracks [events] and gives the titles posted. */
    private fun titlesShown(vararg events: String, file: File? = null, answers: String = "", globalDelay: Int = 0, showDelay: Int = 0): List<String?> {
        val campaigns = file ?: File.createTempFile("campaigns", ".json").apply {
            writeText(
                """{"global_delay":$globalDelay,"campaigns":[{"campaign_id":"c","trigger_event":"buy","expiry_time":4102444800000,
                "delivery_controls":{"max_count":5,"min_delay":0,"show_delay":$showDelay},"payload":{"title":"stored"}}],"answers":{$answers}}"""
            )
        }
        val instance = addInstance(campaigns)
        RttInstanceProvider.getControllerForInstance(instance).onBackgroundSync(context)
        events.forEach { RttModule().showTrigger(context, instance, Event(it)).get() }
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }
    }

    @Test
    fun appBackgroundSchedulesSyncJobWhenAnInstanceHasTheModule() {
        RttModule().initialiseModule(context)
        addInstance(interval = 60_000, isRttEnabled = false)
        LifecycleManager.onAppBackground(context)
        assertTrue(jobScheduler.allPendingJobs.isEmpty())

        addInstance(interval = 1_800_000)
        addInstance(interval = 1_200_000)
        LifecycleManager.onAppBackground(context)
        val job = jobScheduler.allPendingJobs.single()
        assertEquals(91001, job.id)
        assertEquals(RttSyncJob::class.java.name, job.service.className)
        assertEquals(60_000, job.minLatencyMillis)
        assertEquals(3_660_000, job.maxExecutionDelayMillis)
    }

    @Test
    fun syncJobStoresCampaignsThenReschedulesAndFinishes() {
        val instance = addInstance(sample)
        val service = Robolectric.buildService(RttSyncJob::class.java).create().get()
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        for (i in 1..500) if (!shadowOf(service).isJobFinished) Thread.sleep(20)
        assertTrue(shadowOf(service).isJobFinished)
        val repository = RttInstanceProvider.getRepositoryForInstance(context, instance)
        assertEquals(setOf("add_to_cart", "purchase"), repository.cache.triggerEvents)
        assertEquals(91001, jobScheduler.allPendingJobs.single().id)
    }

    @Test
    fun trackedEventShowsServerPayloadElseStoredOne() =
        assertEquals(listOf("10% off your cart", "Thank you"), titlesShown("add_to_cart", "purchase", "view", file = sample))

    @Test
    fun nothingShownOutOfSegmentOrInsideGlobalDelay() {
        val outOfSegment = """"c":{"user_in_segment":false,"show_notification":true,"payload":{}}"""
        assertEquals(listOf<String>(), titlesShown("buy", answers = outOfSegment))
        assertEquals(listOf("stored"), titlesShown("buy", "buy", globalDelay = 60_000))
    }

    @Test
    fun campaignWithShowDelayIsScheduledNotPosted() {
        assertEquals(listOf<String>(), titlesShown("buy", showDelay = 60_000))
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }
}
