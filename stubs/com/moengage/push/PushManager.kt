// Stand-in for the push module: posts a notification payload's title and message.
package com.moengage.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object PushManager {
    private val notificationId = AtomicInteger()

    fun showNotification(context: Context, payload: JSONObject) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = Notification.Builder(context, "rtt").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(payload.optString("title")).setContentText(payload.optString("message"))
        manager.notify(notificationId.incrementAndGet(), builder.build())
    }
}
