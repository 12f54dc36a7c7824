/*
 * Joins the server and preference stores and keeps an in-memory set of trigger event names. A sync
 * fetches from the server, writes to preferences, then rebuilds the set. Lookups read campaigns
 * from preferences on every call, so counts saved by onCampaignShown apply to the next event.
 */
package com.moengage.rtt.internal.repository

import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.rtt.internal.Evaluator
import com.moengage.rtt.internal.model.TriggerCampaign
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl
import com.moengage.rtt.internal.repository.remote.RemoteRepositoryImpl

internal class RttCache {
    /**
     * The field is volatile and replaced whole rather than changed, so a set built on the sync
     * thread is seen complete by event threads.
     */
    @Volatile var triggerEvents = emptySet<String>()
}

internal class RttRepository(
    private val remote: RemoteRepositoryImpl,
    private val local: LocalRepositoryImpl,
    val cache: RttCache,
    sdkInstance: SdkInstance
) {
    private val evaluator = Evaluator(sdkInstance.logger)

    /**
     * Filled from stored campaigns at construction, so trigger events from an earlier sync are
     * known before any new sync.
     */
    init { refreshCache() }

    fun getLastShowTime() = local.getLastShowTime()

    fun getGlobalDelay() = local.getGlobalDelay()

    /**
     * The winner is the first stored campaign, in saved order, whose trigger event matches and
     * which passes the eligibility check. currentMillis() is read afresh for each candidate.
     */
    fun getCampaignToShow(event: Event) = local.getCampaigns()
        .firstOrNull { it.triggerEvent == event.name && evaluator.isCampaignEligible(it, currentMillis()) }

    fun getCampaignPayload(campaign: TriggerCampaign, event: Event) = remote.getCampaignPayload(campaign, event)

    fun syncCampaigns() {
        // If the remote call throws, nothing is saved and the cache keeps its old set.
        val (campaigns, globalDelay) = remote.syncCampaigns()
        local.saveCampaigns(campaigns, globalDelay)
        // This runs after saveCampaigns, whose apply() updates the in-memory preferences at once,
        // so the rebuilt set reflects the new list.
        refreshCache()
    }

    /**
     * The count is the loaded value plus one, so 2 becomes 3. showTime becomes both the campaign's
     * and the global last show time.
     */
    fun onCampaignShown(campaign: TriggerCampaign, showTime: Long) =
        local.saveShow(campaign.id, campaign.showCount + 1, showTime)

    private fun refreshCache() {
        cache.triggerEvents = local.getCampaigns().map { it.triggerEvent }.toSet()
    }
}
