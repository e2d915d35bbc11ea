/*
 * Tests the push path by handing RemoteMessages straight to NotificationService and inspecting the
 * shadow NotificationManager. Each data message carries its source and title under key-source and
 * key-title. It checks that an enabled source posts one notification per source under a fixed id
 * with an existing channel, that a newer push replaces it, and that muted or unknown sources post
 * nothing. It also checks that a tap brings MainActivity back to the news section and that topic
 * subscriptions follow the notification prefs.
 */
package de.sytevia.tifosi

import android.app.Notification
import android.app.NotificationManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * A service set up anew for each push; the fixed sender mimics an FCM message so no Firebase
     * connection is needed.
     */
    private fun push(source: String, title: String) = Robolectric.setupService(NotificationService::class.java).onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").addData("key-source", source).addData("key-title", title).build())

    @Test
    fun anEnabledSourceNotifiesUnderItsIdAndANewerPushReplacesIt() {
        push("fc-hansa.de", "Kader steht")
        push("fc-hansa.de", "Anpfiff")
        // Both pushes share one notification id, so the second replaces the first and its text is
        // "Anpfiff".
        assertEquals(1, notifications.size())
        val notification = notifications.getNotification(9898302)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        assertEquals("fc-hansa.de", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Anpfiff", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun mutedAndUnknownSourcesRaiseNone() {
        // kicker notifications are off unless the pref is set, and a source outside the known list
        // has no pref at all.
        push("kicker", "Anpfiff")
        push("unknown.example", "Anpfiff")
        assertEquals(0, notifications.size())
    }

    @Test
    fun aTapReturnsToNews() {
        val controller = launch()
        controller.get().select(R.id.tableFragment)
        push("ndr.de", "Anpfiff")
        val tap = shadowOf(notifications.getNotification(9898306).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent is delivered to the running activity while the table is selected; it must
        // switch the bottom navigation back to the news section.
        controller.newIntent(tap)
        assertEquals(R.id.sectionNewsFragment, controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
    }

    @Test
    fun subscribeToChannelsFollowsThePrefs() {
        startFirebase()
        Prefs(app).kickerNotifications = true
        Prefs(app).ndrNotifications = false
        AppConfig.subscribeToChannels(app)
        // Subscriptions are made asynchronously, so the test waits until all six "<source>_new"
        // topics are recorded; 'S' marks a source whose notification pref is on and 'U' one whose
        // pref is off.
        waitUntil { topics().size == 6 }
        assertEquals(mapOf("fc-hansa.de_new" to 'S', "sportbuzzer_new" to 'S', "liga3-online.de_new" to 'U',
                "svz.de_new" to 'U', "kicker_new" to 'S', "ndr.de_new" to 'U'), topics())
    }
}
