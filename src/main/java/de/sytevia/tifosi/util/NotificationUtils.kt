/*
 * Sets up the news notification channel and builds the news notifications for it. createChannels
 * must run before a notification built here is posted, because the builder refers to the channel
 * by CHANNEL_ID. getAndroidChannelNotification returns an unbuilt builder, and the caller builds
 * and posts it.
 */
package de.sytevia.tifosi.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import de.sytevia.tifosi.MainActivity
import de.sytevia.tifosi.R

class NotificationUtils {
    companion object {
        private const val CHANNEL_ID = "news"

        /** Needs API 26. */
        fun createChannels(context: Context) {
            // NotificationChannel needs API 26; calling this again with the same id updates the
            // channel's name instead of adding a second channel.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_news), NotificationManager.IMPORTANCE_DEFAULT))
        }

        /** A news push: the source as title, the message's title as text; a tap opens MainActivity. */
        fun getAndroidChannelNotification(context: Context, title: String?, source: String?): NotificationCompat.Builder {
            // CLEAR_TOP with SINGLE_TOP brings an already running MainActivity to the front
            // instead of stacking a new one.
            val intent = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(source)
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
