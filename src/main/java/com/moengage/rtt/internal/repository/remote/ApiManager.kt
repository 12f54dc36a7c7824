/*
 * Posts JSON to the instance's base URL plus a fixed path and returns the status code and raw body
 * text, leaving parsing to the caller. Request interceptors get each connection before the body is
 * sent.
 */
package com.moengage.rtt.internal.repository.remote

import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: List<(HttpURLConnection) -> Unit>
) {
    fun syncCampaigns() = post("/v1/rtt/sync", JSONObject())

    /**
     * Sends, for example, {"campaign_id": id, "event_name": "purchase", "event_attributes":
     * {...}}, carrying the event's attributes object as it is.
     */
    fun fetchCampaignPayload(campaignId: String, event: Event) = post(
        "/v1/rtt/payload",
        JSONObject().put("campaign_id", campaignId).put("event_name", event.name)
            .put("event_attributes", event.attributes)
    )

    /** Gives the status code and the body of the answer. */
    private fun post(path: String, body: JSONObject): Pair<Int, String> {
        // Checked before any connection opens, so a disabled instance makes no request and the
        // caller gets the exception.
        if (!sdkInstance.isSdkEnabled) throw NetworkRequestDisabledException()
        val connection = URL(sdkInstance.baseUrl + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        // Handlers run in list order before the body is written, because request headers can no
        // longer be set once writing the output stream has connected.
        interceptorRequestHandlers.forEach { it(connection) }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // For codes of 400 and up getInputStream throws, so the error stream is read instead. The
        // error stream can be null, and then the body is "".
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        // Example: a 404 whose body is {} gives (404, "{}").
        return connection.responseCode to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }
}
