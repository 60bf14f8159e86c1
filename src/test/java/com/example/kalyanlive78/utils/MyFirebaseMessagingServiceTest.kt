/*
 * Feeds data messages to MyFirebaseMessagingService under Robolectric and inspects what it posts
 * to the NotificationManager. receive starts a fresh service for each message and returns the one
 * notification that the call added, found by comparing the posted set before and after. shown
 * inflates a notification's RemoteViews and reads each field's text, giving null for hidden
 * fields. The tests cover the app layout with its collapsed and expanded views, the title and
 * subtitle layout used for every other type, and the tap intent shared by both.
 */
package com.example.kalyanlive78.utils

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.example.kalyanlive78.MainActivity
import com.example.kalyanlive78.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    /**
     * Shared by all the helpers; manager is the same instance the service posts to.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    /** Hands the service a message as the push service would; returns what it posted, if anything. */
    private fun receive(vararg data: Pair<String, String>): Notification? {
        // The snapshot is taken before the post. The result is null when nothing new was posted,
        // and singleOrNull also gives null if more than one notification appeared.
        val before = shadowOf(manager).allNotifications.toSet()
        SystemClock.sleep(1) // each post is timed apart, as real messages are
        // setupService runs the service's creation before onMessageReceived is called.
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        return shadowOf(manager).allNotifications.singleOrNull { it !in before }
    }

    /** The text of each view id, or null where the view is hidden. */
    private fun shown(views: RemoteViews, vararg ids: Int): List<CharSequence?> {
        // apply inflates the layout into a throwaway FrameLayout parent, giving real views to
        // query.
        val view = views.apply(context, FrameLayout(context))
        // A view counts as shown only when VISIBLE; GONE or INVISIBLE yields null, so a list can
        // mix text and nulls.
        return ids.map { id -> view.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text }
    }

    @Test
    fun appNotificationShowsTheFilledFieldsAndDropsABlankMessage() {
        // A header that is only a space, plus a time but no body line, posts nothing. Blank fields
        // count as empty.
        assertNull(receive("type" to "kalyan_newlive_app_notification", "header" to " ", "time" to "10:00 AM"))

        val notification = receive("type" to "kalyan_newlive_app_notification", "header" to "Kalyan",
            "body_line1" to "123-45-678", "body_line3" to "Open 3", "time" to "10:00 AM")!!
        assertEquals("channel_result_notification", notification.channelId)
        val channel = manager.getNotificationChannel("channel_result_notification")
        assertEquals("Result Notifications", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(listOf("Kalyan", "123-45-678", "10:00 AM"), shown(notification.contentView,
            R.id.headingTextViewCollapsed, R.id.result1Collapsed, R.id.timeTextCollapsed))
        assertEquals(listOf("Kalyan", "123-45-678", null, "Open 3", null, "10:00 AM"), shown(notification.bigContentView,
            R.id.headingTextView, R.id.result1, R.id.result2, R.id.result3, R.id.result4, R.id.timeText))

        // Even with only body_line4 present, a notification is posted: every collapsed field is
        // hidden, yet the expanded view shows that line.
        val noTime = receive("type" to "kalyan_newlive_app_notification", "body_line4" to "Close 4")!!
        assertEquals(listOf(null, null, null), shown(noTime.contentView,
            R.id.headingTextViewCollapsed, R.id.result1Collapsed, R.id.timeTextCollapsed))
        assertEquals("Close 4", shown(noTime.bigContentView, R.id.result4).single())
    }

    @Test
    fun dataNotificationShowsTitleSubtitleAndTimeForAnyOtherType() {
        val result = receive("type" to "kalyan_newlive_result_notification", "title" to "Milan Day",
            "subtitle" to "246-28-468", "time" to "3:15 PM")!!
        // Every other type, including a missing one, goes to this second channel with the title,
        // subtitle and time layout.
        assertEquals("kalyan777org", result.channelId)
        assertEquals(listOf("Milan Day", "246-28-468", "3:15 PM"), shown(result.contentView, R.id.line1, R.id.line2, R.id.timeText))

        for (type in listOf(arrayOf("type" to "offer"), emptyArray())) {
            val other = receive(*type, "subtitle" to "Open now")!!
            assertEquals("kalyan777org", other.channelId)
            // A missing title falls back to "TITLE", and a missing time to an empty string that is
            // still visible.
            assertEquals(listOf("TITLE", "Open now", ""), shown(other.contentView, R.id.line1, R.id.line2, R.id.timeText))
        }
    }

    @Test
    fun tappingEitherNotificationOpensMainActivity() {
        for (type in listOf("kalyan_newlive_app_notification", "kalyan_newlive_result_notification")) {
            // Both layouts must carry the same small icon and a tap intent to MainActivity with
            // from_notification set to true.
            val notification = receive("type" to type, "header" to "Kalyan")!!
            assertEquals(R.mipmap.skyy_icon, notification.smallIcon.resId)
            val intent = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            val reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Masking with reuse checks that both flags are set while still allowing other flags.
            assertEquals(reuse, intent.flags and reuse)
            assertTrue(intent.getBooleanExtra("from_notification", false))
            notification.contentIntent.cancel() // both share request code 0: the next one is made anew
        }
    }
}
