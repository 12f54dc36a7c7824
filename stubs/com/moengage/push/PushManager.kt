// Stand-in for the push module: posts a notification payload's title and message.
package com.moengage.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object PushManager {
    private const val CHANNEL_ID = "moe_default_channel"
    private val notificationId = AtomicInteger()

    fun showNotification(context: Context, payload: JSONObject) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val builder = Notification.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(payload.optString("title")).setContentText(payload.optString("message"))
        manager.notify(notificationId.incrementAndGet(), builder.build())
    }
}
