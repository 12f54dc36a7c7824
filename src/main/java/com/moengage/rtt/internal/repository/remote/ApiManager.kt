package com.moengage.rtt.internal.repository.remote

import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.RestClient
import org.json.JSONObject
import java.net.HttpURLConnection

internal class ApiManager(
    sdkInstance: SdkInstance,
    interceptorRequestHandlers: List<(HttpURLConnection) -> Unit>
) {
    private val restClient = RestClient(sdkInstance, interceptorRequestHandlers)

    fun syncCampaigns() = restClient.post("/v1/rtt/sync", JSONObject())

    fun fetchCampaignPayload(campaignId: String, event: Event) = restClient.post(
        "/v1/rtt/payload",
        JSONObject().put("campaign_id", campaignId).put("event_name", event.name)
            .put("event_attributes", event.attributes)
    )
}
