/*
 * Keeps all RTT state in SharedPreferences. That state is the campaign list as one JSON string,
 * the global delay, the time of the last show of any campaign, and each campaign's show count and
 * time under keys suffixed with its id.
 */
package com.moengage.rtt.internal.repository.local

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONArray

internal class LocalRepositoryImpl(
    context: Context,
    private val preferences: SharedPreferences,
    sdkInstance: SdkInstance
) {
    fun getCampaigns(): List<TriggerCampaign> {
        // With no saved list, the default "[]" yields an empty list.
        val campaigns = JSONArray(preferences.getString("rtt_campaigns", "[]"))
        return (0 until campaigns.length()).map {
            val json = campaigns.getJSONObject(it)
            val id = json.getString("campaign_id")
            // Counts live outside the list, so a sync that rewrites the list keeps them. A
            // campaign never shown reads count 0 and time 0.
            val showCount = preferences.getInt("rtt_show_count_$id", 0)
            TriggerCampaign(json, showCount, preferences.getLong("rtt_show_time_$id", 0))
        }
    }

    /**
     * The list and the delay are written in one edit. apply() changes memory at once and writes to
     * disk in the background.
     */
    fun saveCampaigns(campaigns: JSONArray, globalDelay: Long) = preferences.edit()
        .putString("rtt_campaigns", campaigns.toString()).putLong("rtt_global_delay", globalDelay).apply()

    fun getGlobalDelay() = preferences.getLong("rtt_global_delay", 0)

    fun getLastShowTime() = preferences.getLong("rtt_last_show_time", 0)

    /**
     * One edit sets the count, the campaign time and the global last show time together, so the
     * minimum delay and the global delay both measure from this show.
     */
    fun saveShow(campaignId: String, showCount: Int, showTime: Long) = preferences.edit()
        .putInt("rtt_show_count_$campaignId", showCount).putLong("rtt_show_time_$campaignId", showTime)
        .putLong("rtt_last_show_time", showTime).apply()
}
