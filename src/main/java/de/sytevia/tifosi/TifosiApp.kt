/*
 * Sets up the process at start: it builds an ad wrapper, passes it to AATKit as the configuration
 * delegate before init, enables one ad network, creates banner placements according to the ads
 * setting, and starts a background thread that loads match and table data and then sets the live
 * ticker URL. Notification channels are created only on Android O and newer. The companion object
 * scans the loaded match list for the next match and sets AppConfig.livetickerUrl to a fixed
 * address only when none is found.
 */
package de.sytevia.tifosi

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import com.intentsoftware.addapptr.AATKit
import com.intentsoftware.addapptr.AATKitConfiguration
import com.intentsoftware.addapptr.AdNetwork
import de.sytevia.tifosi.ads.AATKitWrapper
import de.sytevia.tifosi.model.MatchItem
import de.sytevia.tifosi.network.RequestData
import de.sytevia.tifosi.util.AppUtils
import de.sytevia.tifosi.util.NotificationUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

class TifosiApp : Application() {

    /**
     * Null until onCreate runs, then set once for the life of the process.
     */
    var adController: AATKitWrapper? = null

    override fun onCreate() {
        super.onCreate()
        val context : Context = this
        adController = AATKitWrapper(context)

        val configuration = AATKitConfiguration(this)
        configuration.delegate = adController
        AATKit.init(configuration)
        AATKit.setNetworkEnabled(AdNetwork.SMARTAD, true)
        AppConfig.createBannerPlacements(AppUtils.adsEnabled(context))
        fetchData()

        // Notification channels exist only from API level 26, so older releases skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createChannels(context)
        }
    }

    companion object {
        fun setTickerUrl() {
            val matches = RequestData.getMatchesProfis()
            val matchIndex = findNextMatch(matches)
            // When a next match is found the URL is left as it was; only the not-found case writes
            // the fixed address.
            if (matchIndex > -1) return
            AppConfig.livetickerUrl = "https://www.sport1.de/eishockey/del/live-ticker"
        }

        // find next match
        private fun findNextMatch(matches : List<MatchItem>): Int {
            // Scans in list order: the first match dated today wins; otherwise the first with
            // result "-:-" is taken. For [played, "-:-", "-:-"] with no match today this returns
            // 1. An empty list or one with neither case gives -1.
            for ((index, match) in matches.withIndex()) {
                if (isToday(match.datum)) {
                    // next match is today
                    return index
                } else if ("-:-" == match.ergebnis) {
                    // next match is any other day
                    return if (index >= 0) index else 0
                }
            }
            return -1
        }

        // checks, if match takes place on current day
        private fun isToday(dateString: String): Boolean {
            var today : Boolean
            try {
                // Any string that does not fit the pattern throws, and the catch turns that into
                // false, so such a match is never counted as today.
                val date = SimpleDateFormat("dd.MM-yyyy HH:mm", Locale.getDefault()).parse(dateString)
                today = DateUtils.isToday(date.time)
            } catch (e: Exception) {
                today = false
            }

            return today
        }
    }

    private fun fetchData() {
        // Runs off the main thread; the calls run in sequence, so setTickerUrl reads matches only
        // after fetchMatchData has returned.
        thread(start = true) {
            RequestData.fetchMatchData()
            RequestData.fetchTifosiTable()
            RequestData.fetchTifosiGroupTable()
            TifosiApp.setTickerUrl()
        }
    }
}
