/*
 * Shows a trigger campaign's notification through PushManager and then records the show in the
 * instance's repository. The notification is posted at once, or from an RTC_WAKEUP alarm when the
 * campaign carries a show delay. Offline processing takes the same path.
 */
package com.moengage.rtt.internal

import android.app.AlarmManager
import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.push.PushManager
import com.moengage.rtt.internal.model.TriggerCampaign

internal class PushProcessor(private val sdkInstance: SdkInstance) {

    fun processOfflineNotification(context: Context, campaign: TriggerCampaign) =
        showNotificationOrScheduleNotification(context, campaign)

    fun showNotificationOrScheduleNotification(context: Context, campaign: TriggerCampaign) {
        val now = currentMillis()
        val show = { PushManager.showNotification(context, campaign.notificationPayload) }
        // A showDelay of 0 or below posts now. For example, 60000 sets the alarm for now + 60000,
        // tagged with the campaign id and running the same show lambda.
        if (campaign.showDelay > 0) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .set(AlarmManager.RTC_WAKEUP, now + campaign.showDelay, campaign.id, show, null)
        } else {
            show()
        }
        // The show is recorded with the same now even when it is only scheduled. So the show
        // count, the minimum delay and the global delay all count from scheduling, not from the
        // alarm firing.
        RttInstanceProvider.getRepositoryForInstance(context, sdkInstance).onCampaignShown(campaign, now)
    }
}
