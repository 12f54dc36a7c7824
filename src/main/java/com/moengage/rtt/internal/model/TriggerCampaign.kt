/*
 * Parses a stored campaign object into typed fields and pairs it with the show count and last show
 * time, which are kept apart in preferences. CampaignPayload holds the server's per-event answer.
 */
package com.moengage.rtt.internal.model

import org.json.JSONObject

/**
 * Every getter throws JSONException when its key is missing or has the wrong type, so one
 * malformed campaign fails construction.
 */
internal class TriggerCampaign(json: JSONObject, val showCount: Int, val lastShowTime: Long) {
    val id: String = json.getString("campaign_id")
    val triggerEvent: String = json.getString("trigger_event")
    var notificationPayload: JSONObject = json.getJSONObject("payload")
    /**
     * Evaluator compares this with currentMillis(), so it is read as epoch milliseconds. min_delay
     * and show_delay are milliseconds on the same clock.
     */
    val expiry = json.getLong("expiry_time")
    private val controls = json.getJSONObject("delivery_controls")
    val maxCount = controls.getInt("max_count")
    val minimumDelay = controls.getLong("min_delay")
    val showDelay = controls.getLong("show_delay")
}

internal class CampaignPayload(
    val isUserInSegment: Boolean,
    val shouldShowNotification: Boolean,
    val notificationPayload: JSONObject?
)
