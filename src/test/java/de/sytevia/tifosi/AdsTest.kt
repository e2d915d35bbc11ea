/*
 * Runs ad tests against the stub backend that AppTest sets up. It counts interstitials as shown
 * dialogs that are not AlertDialogs, checks the table banner while the table is visible and after
 * a pause, and checks that owning the lifetime product removes every ad.
 */
package de.sytevia.tifosi

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import de.sytevia.tifosi.fragment.NewsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

class AdsTest : AppTest() {
    /**
     * AlertDialogs are excluded because the app shows its other dialogs as AlertDialogs.
     */
    private fun interstitials() = ShadowDialog.getShownDialogs().count { it !is AlertDialog }

    @Test
    fun theInterstitialShowsOnResumeOncePerWindow() {
        val controller = launch()
        assertEquals(1, interstitials())
        controller.pause().resume()
        assertEquals(1, interstitials())

        // The stored impression is set 1000 ms below now plus the window of
        // AppConfig.interstitialFrequency minutes, the bound that shouldShowAd compares it
        // against; the next resume is expected to show a second interstitial.
        Prefs(app).lastAdImpression = Calendar.getInstance().timeInMillis + AppConfig.interstitialFrequency * 60_000L - 1000
        controller.pause().resume()
        assertEquals(2, interstitials())
    }

    @Test
    fun theTableBannerShowsWhileTheTableIsVisible() {
        val controller = launch()
        val banner = controller.get().select(R.id.tableFragment).findViewById<FrameLayout>(R.id.banner)
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text)
        controller.pause()
        // Pausing is expected to empty the banner container.
        assertEquals(0, banner.childCount)
    }

    @Test
    fun anAdFreeStartShowsNoAd() {
        Prefs(app).purchasedLifetimeNoAds = true
        // onCreate runs again so the app starts with the ad-free preference already stored.
        app.onCreate()
        val activity = launch().get()
        val press = activity.fragment<NewsFragment>().requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)
        waitUntil { press.adapter != null }
        // With ads off, itemCount equals the item count; the same 5 press items with ads on would
        // give 5 + 5/5 = 6 rows.
        assertEquals(5, press.adapter!!.itemCount)
        assertEquals(0, interstitials())
        assertEquals(0, activity.select(R.id.tableFragment).findViewById<FrameLayout>(R.id.banner).childCount)
    }
}
