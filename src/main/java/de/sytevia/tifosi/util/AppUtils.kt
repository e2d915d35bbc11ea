package de.sytevia.tifosi.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amazonaws.amplify.generated.graphql.GetNewsItemsForAppIdQuery
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.Prefs
import de.sytevia.tifosi.R
import java.util.Calendar

class AppUtils {
    companion object {
        /**
         * True while ads are enabled and the last interstitial is older than the window of
         * AppConfig.interstitialFrequency minutes; a true answer records the impression.
         */
        fun shouldShowAd(context: Context): Boolean {
            val now = Calendar.getInstance().timeInMillis
            val windowStart = now + AppConfig.interstitialFrequency * 60_000L
            if (!adsEnabled(context) || Prefs(context).lastAdImpression > windowStart) return false
            Prefs(context).lastAdImpression = now
            return true
        }

        /** Ads show unless an ad-free product is owned; without a context nothing is shown. */
        fun adsEnabled(context: Context?): Boolean {
            if (context == null) return false
            return !Prefs(context).purchasedLifetimeNoAds && !Prefs(context).activeSubscriptionNoAds
        }

        /** Items with the same title are duplicates; the first of them stays. */
        fun removeDuplicates(items: List<GetNewsItemsForAppIdQuery.GetNewsItemsForAppId>) = items.distinctBy { it.title() }

        /** Opens an e-mail draft to the feedback address, with the app's name and version as subject. */
        fun createFeedbackEmailTemplate(activity: Activity) {
            val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)))
                    .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version))
        }
    }
}
