/*
 * Turns incoming FCM data messages into custom-layout notifications that open MainActivity when
 * tapped. onMessageReceived switches on the "type" key. One type builds separate collapsed and
 * expanded RemoteViews from a header, four body lines and a time. The other named type, and any
 * unknown or missing type, go to showDataNotification, which fills a single layout with title,
 * subtitle and time. Both paths first ensure their channel exists through
 * createNotificationChannel, then post with an id derived from the current time.
 */
package com.example.kalyanlive78.utils

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.example.kalyanlive78.MainActivity
import com.example.kalyanlive78.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Only the data payload is read. A missing "type" maps to "", which falls to the else branch
     * and is treated the same as the result-notification type.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Log.d("TAG", "onMessageReceived: $data ")
        when (data["type"] ?: "") {
            "kalyan_newlive_result_notification" ->{
                showDataNotification(data)
            }
            "kalyan_newlive_app_notification" -> {
                val header = data["header"] ?: ""
                val body1 = data["body_line1"] ?: ""
                val body2 = data["body_line2"] ?: ""
                val body3 = data["body_line3"] ?: ""
                val body4 = data["body_line4"] ?: ""
                val time = data["time"] ?: ""
                // Nothing is posted when the header and all four body lines are blank; a time
                // alone is not enough. For example, header "" and body_line1 " " with time set
                // still returns here.
                if (header.isBlank() && body1.isBlank() && body2.isBlank() && body3.isBlank() && body4.isBlank()) return

                // This channel id differs from showDataNotification's, so the two message kinds
                // appear as separate channels in system settings.
                val CHANNEL_ID = "channel_result_notification"
                createNotificationChannel(CHANNEL_ID, "Result Notifications")
                // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
                // Request code 0 and the same target are shared with showDataNotification, so
                // FLAG_UPDATE_CURRENT updates one shared PendingIntent, and both paths put the
                // same extra.
                val pendingIntent = PendingIntent.getActivity(this, 0,
                    Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top
                        // instead of stacking a new one.
                        flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("from_notification", true)
                    }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

                // The collapsed view shows only the header, the first body line and the time. Each
                // field is set to GONE when blank so the layout closes up instead of leaving an
                // empty row.
                val notificationLayout = RemoteViews(packageName, R.layout.notification_layout_collapsed)
                if (header.isBlank()) notificationLayout.setViewVisibility(R.id.headingTextViewCollapsed, View.GONE) else { notificationLayout.setViewVisibility(R.id.headingTextViewCollapsed, View.VISIBLE); notificationLayout.setTextViewText(R.id.headingTextViewCollapsed, header) }
                if (body1.isBlank()) notificationLayout.setViewVisibility(R.id.result1Collapsed, View.GONE) else { notificationLayout.setViewVisibility(R.id.result1Collapsed, View.VISIBLE); notificationLayout.setTextViewText(R.id.result1Collapsed, body1) }
                if (time.isBlank()) notificationLayout.setViewVisibility(R.id.timeTextCollapsed, View.GONE) else { notificationLayout.setViewVisibility(R.id.timeTextCollapsed, View.VISIBLE); notificationLayout.setTextViewText(R.id.timeTextCollapsed, time) }

                // Expanded layout
                val bigNotificationLayout = RemoteViews(packageName, R.layout.notification_layout_expanded)
                // The same hide-when-blank rule covers all four body lines. For example, blank
                // body_line2 and body_line3 leave header, result1, result4 and time visible.
                if (header.isBlank()) bigNotificationLayout.setViewVisibility(R.id.headingTextView, View.GONE) else { bigNotificationLayout.setViewVisibility(R.id.headingTextView, View.VISIBLE); bigNotificationLayout.setTextViewText(R.id.headingTextView, header) }
                if (body1.isBlank()) bigNotificationLayout.setViewVisibility(R.id.result1, View.GONE) else { bigNotificationLayout.setViewVisibility(R.id.result1, View.VISIBLE); bigNotificationLayout.setTextViewText(R.id.result1, body1) }
                if (body2.isBlank()) bigNotificationLayout.setViewVisibility(R.id.result2, View.GONE) else { bigNotificationLayout.setViewVisibility(R.id.result2, View.VISIBLE); bigNotificationLayout.setTextViewText(R.id.result2, body2) }
                if (body3.isBlank()) bigNotificationLayout.setViewVisibility(R.id.result3, View.GONE) else { bigNotificationLayout.setViewVisibility(R.id.result3, View.VISIBLE); bigNotificationLayout.setTextViewText(R.id.result3, body3) }
                if (body4.isBlank()) bigNotificationLayout.setViewVisibility(R.id.result4, View.GONE) else { bigNotificationLayout.setViewVisibility(R.id.result4, View.VISIBLE); bigNotificationLayout.setTextViewText(R.id.result4, body4) }
                if (time.isBlank()) bigNotificationLayout.setViewVisibility(R.id.timeText, View.GONE) else { bigNotificationLayout.setViewVisibility(R.id.timeText, View.VISIBLE); bigNotificationLayout.setTextViewText(R.id.timeText, time) }

                // DecoratedCustomViewStyle keeps the system icon, app name and expand control
                // around the custom views. PRIORITY_HIGH takes effect only before Android 8; from
                // then on the channel importance applies.
                val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.skyy_icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(notificationLayout) // Collapsed
                    .setCustomBigContentView(bigNotificationLayout) // Expanded
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .build()

                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Milliseconds are folded into Int range; for example, 5,000,000,000 %
                // 2,147,483,647 = 705,032,706. Two messages in the same millisecond get the same
                // id, and the later one replaces the earlier.
                val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
                notificationManager.notify(id, notification)
            }
            else -> showDataNotification(data)
        }
    }

    // The push token is not used by the app.
    override fun onNewToken(token: String) {
    }

    /**
     * Channels exist only from Android 8 (O); below that this does nothing. A channel that already
     * exists with this id is left as it is, so later changes to its name or importance here do not
     * reach devices that created it.
     */
    fun createNotificationChannel(id: String, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel(id) == null) {
                val channel = NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = name
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * A missing title falls back to the literal "TITLE"; a missing subtitle or time becomes empty
     * text. Unlike the app-notification path, no view is hidden and every message reaching here is
     * posted. The same RemoteViews serves as both the collapsed and the expanded content.
     */
    fun showDataNotification(data: Map<String, String>) {
        val title = data["title"] ?: "TITLE"
        val subtitle = data["subtitle"] ?: ""
        val time = data["time"] ?: ""
        val CHANNEL_ID = "kalyan777org"
        createNotificationChannel(CHANNEL_ID, "App Notifications")
        val intent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
        }
        val pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val remoteViews = RemoteViews(packageName, R.layout.custom_notification_data).apply {
            setTextViewText(R.id.line1, title)
            setTextViewText(R.id.line2, subtitle)
            setTextViewText(R.id.timeText, time)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.skyy_icon)
            .setAutoCancel(true)
            .setContentIntent(pIntent)
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This uses the same time-based id scheme as the app-notification branch, so ids from both
        // paths share one space.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        notificationManager.notify(id, notification)
    }
}
