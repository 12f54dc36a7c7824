/*
 * Decides, for one SDK instance, whether an incoming event should show a campaign notification.
 * The event passes a series of gates in order: the global delay since the last shown campaign,
 * membership in the cached trigger-event list, an eligible campaign from the repository, and a
 * payload check. A missing payload falls back to an offline notification. Otherwise the segment
 * flag, the show flag and a non-empty notification payload must all hold before PushProcessor
 * shows or schedules it. Any failure is caught and logged, so callers never see an exception.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis

/**
 * Process the event received and show campaign if any.
 */
internal class EventProcessor(
    private val sdkInstance: SdkInstance
) {

    private val tag = "RTT_3.4.0_EventProcessor"

    fun processEvent(context: Context, event: Event) {
        try {
            sdkInstance.logger.log {
                "$tag processEvent() : event: ${event.name}"
            }
            val repository = RttInstanceProvider.getRepositoryForInstance(
                context, sdkInstance
            )
            val evaluator = Evaluator(sdkInstance.logger)
            // This first gate uses the last show time, the global delay and the current time. When
            // it fails, nothing else is read.
            val isDelayPassed = evaluator.shouldShowTrigger(
                repository.getLastShowTime(),
                repository.getGlobalDelay(),
                currentMillis()
            )
            if (!isDelayPassed) {
                return
            }

            sdkInstance.logger.log {
                "$tag processEvent() : Trigger Events: ${repository.cache.triggerEvents}"
            }
            // Matched against the repository's cached trigger events, so events missing from that
            // cache end processing here.
            val isRttEvent =
                evaluator.isRttEvent(repository.cache.triggerEvents, event.name)
            if (!isRttEvent) {
                return
            }

            // A null result means no campaign applies to this event, and processing ends without
            // logging.
            val campaign = repository.getCampaignToShow(event)
                ?: return

            sdkInstance.logger.log {
                "$tag processEvent() : Eligible campaign $campaign"
            }
            val campaignPayload = repository.getCampaignPayload(campaign, event)
            // Only a null payload takes the offline path. A payload that arrives with a negative
            // answer ends processing below instead.
            if (campaignPayload == null) {
                // no payload received, process the offline notification
                PushProcessor(sdkInstance)
                    .processOfflineNotification(context, campaign)
                return
            }
            if (!campaignPayload.isUserInSegment || !campaignPayload.shouldShowNotification) {
                return
            }

            // A missing or empty notification payload is treated as nothing to show.
            if (campaignPayload.notificationPayload == null ||
                campaignPayload.notificationPayload.length() == 0
            ) {
                return
            }

            // The payload is attached to the campaign, which with the context is all that
            // PushProcessor receives.
            campaign.notificationPayload = campaignPayload.notificationPayload
            PushProcessor(sdkInstance).showNotificationOrScheduleNotification(context, campaign)
        } catch (e: Exception) {
            // A disabled account or SDK is logged without a stack trace. Other exceptions keep
            // theirs.
            if (e is NetworkRequestDisabledException) {
                sdkInstance.logger.log(LogLevel.ERROR) {
                    "$tag processEvent() : Account or SDK Disabled."
                }
            } else {
                sdkInstance.logger.log(LogLevel.ERROR, e) {
                    "$tag processEvent() : "
                }
            }
        }
    }
}
