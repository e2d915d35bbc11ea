/*
 * Receives Firebase data messages and turns each one into a local notification. This happens only
 * when the message's source is known and the stored notification flag for that source is on. The
 * source is matched against the same string resources AppConfig uses for source labels. Each
 * source gets its own fixed notification id, so a newer message from a source replaces the earlier
 * one instead of stacking. The id lives in a field that createNotification reads, so it has to be
 * set before that call.
 */
package de.sytevia.tifosi

import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.sytevia.tifosi.util.NotificationUtils

class NotificationService : FirebaseMessagingService() {

    /**
     * Holds the id that the next createNotification call posts under.
     */
    private var notificationId = 0
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Missing keys give a null title or source. A null or unmatched source falls through every
        // branch, and no notification is shown.
        val title = remoteMessage.data["key-title"]
        val source = remoteMessage.data["key-source"]

        // Each branch returns whether or not its flag is on, so a message is handled by at most
        // one source.
        if (source == getString(R.string.pref_push_kicker)) {
            if (Prefs(applicationContext).kickerNotifications) {
                notificationId = 9898301
                createNotification(source, title)
            }
            return
        } else if (source == getString(R.string.pref_push_hansa)) {
            if (Prefs(applicationContext).hansaNotifications) {
                notificationId = 9898302
                createNotification(source, title)
            }
            return
        } else if (source == getString(R.string.pref_push_sportbuzzer)) {
            if (Prefs(applicationContext).sportbuzzerNotification) {
                notificationId = 9898303
                createNotification(source, title)
            }
            return
        } else if (source == getString(R.string.pref_push_turus)) {
            if (Prefs(applicationContext).turusNotifications) {
                notificationId = 9898304
                createNotification(source, title)
            }
            return
        } else if (source == getString(R.string.pref_push_svz)) {
            if (Prefs(applicationContext).svzNotifications) {
                notificationId = 9898305
                createNotification(source, title)
            }
            return
        } else if (source == getString(R.string.pref_push_ndr)) {
            if (Prefs(applicationContext).ndrNotifications) {
                notificationId = 9898306
                createNotification(source, title)
            }
            return
        }
    }

    /**
     * Builds the notification through NotificationUtils from the title and source. Posting with an
     * id that is already shown updates that notification instead of adding another.
     */
    private fun createNotification(source: String?, title: String?) {
        val notificationBuilder = NotificationUtils.getAndroidChannelNotification(applicationContext, title, source)

        val notificationManagerCompat = NotificationManagerCompat.from(this)
        notificationManagerCompat.notify(notificationId, notificationBuilder.build())
    }
}
