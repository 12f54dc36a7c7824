/*
 * Turns the API's raw answers into models. The sync answer becomes the campaign array and the
 * global delay, and a payload answer becomes a CampaignPayload or null.
 */
package com.moengage.rtt.internal.repository.remote

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.model.CampaignPayload
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONObject
import java.io.IOException

internal class RemoteRepositoryImpl(private val sdkInstance: SdkInstance, private val apiManager: ApiManager) {
    /**
     * Only the body is used. A body that is not JSON, or that lacks campaigns or global_delay,
     * throws JSONException to the caller.
     */
    fun syncCampaigns() =
        JSONObject(apiManager.syncCampaigns().second).run { getJSONArray("campaigns") to getLong("global_delay") }

    /** Null when the server has no payload or can't be reached. */
    fun getCampaignPayload(campaign: TriggerCampaign, event: Event): CampaignPayload? = try {
        // Only IOException becomes null here. Other exceptions reach the caller, such as the
        // JSONException from a 200 body lacking user_in_segment or show_notification.
        val (code, body) = apiManager.fetchCampaignPayload(campaign.id, event)
        // Any code but 200, such as a 404 for an unknown campaign, gives null.
        if (code != 200) null else JSONObject(body).run {
            // payload is optional: a missing or non-object value gives null.
            CampaignPayload(getBoolean("user_in_segment"), getBoolean("show_notification"), optJSONObject("payload"))
        }
    } catch (e: IOException) {
        sdkInstance.logger.log(LogLevel.ERROR, e) { "RTT_3.4.0_RemoteRepositoryImpl getCampaignPayload() : " }
        null
    }
}
