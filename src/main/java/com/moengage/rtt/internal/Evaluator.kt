/*
 * Decides from plain numbers whether a trigger may fire. It checks the gap since the last show of
 * any campaign, whether an event name is in the trigger set, and a campaign's own expiry, show
 * limit and minimum gap. Only the campaign check logs its verdict.
 */
package com.moengage.rtt.internal

import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.model.TriggerCampaign

internal class Evaluator(private val logger: Logger) {

    fun shouldShowTrigger(lastShowTime: Long, globalDelay: Long, currentTime: Long) =
        currentTime - lastShowTime >= globalDelay

    fun isRttEvent(triggerEvents: Set<String>, eventName: String) = eventName in triggerEvents

    fun isCampaignEligible(campaign: TriggerCampaign, currentTime: Long): Boolean {
        // All three conditions must hold. Expiry is strict, so a campaign is already ineligible
        // when currentTime equals expiry. Example: maxCount 1 with showCount 0 passes, but after
        // one show the count is 1 and fails. A campaign never shown has lastShowTime 0, so the gap
        // test passes for any minimum delay below the current epoch time.
        val isEligible = campaign.expiry > currentTime && campaign.showCount < campaign.maxCount &&
            currentTime - campaign.lastShowTime >= campaign.minimumDelay
        logger.log { "RTT_3.4.0_Evaluator isCampaignEligible() : ${campaign.id} $isEligible" }
        return isEligible
    }
}
