/*
 * Drives the settings screen: checkbox rows that are saved only at pause and that move the topic
 * subscriptions, rows that start mail and browser intents, the ad-free purchase row with no store,
 * and a purchase delivered to the billing manager's listener. Each test opens the settings
 * destination through settings() and reads results from Prefs, the started intents, toasts and the
 * check-mark views.
 */
package de.sytevia.tifosi

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import de.sytevia.tifosi.fragment.SectionSettingsFragment
import de.sytevia.tifosi.util.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /**
     * Launches the activity and switches to the settings destination before the test touches any
     * row.
     */
    private fun settings() = launch().also { it.get().select(R.id.sectionSettingsFragment) }

    @Test
    fun toggledRowsAreSavedOnPauseAndTheTopicsFollow() {
        val controller = settings()
        val activity = controller.get()
        // Clicking a row toggles its checkbox, but the prefs keep their old values until the
        // fragment pauses, as the next assertion shows.
        for (row in listOf(R.id.coPrefPushKicker, R.id.coPrefPushHansa, R.id.coPrefBrowser)) activity.findViewById<View>(row).performClick()
        assertFalse(Prefs(app).kickerNotifications)
        controller.pause()
        assertTrue(Prefs(app).kickerNotifications && !Prefs(app).hansaNotifications && Prefs(app).useExternalBrowser)
        // Topic changes follow the saved prefs asynchronously: kicker becomes subscribed and
        // fc-hansa.de unsubscribed.
        waitUntil { topics()["kicker_new"] == 'S' && topics()["fc-hansa.de_new"] == 'U' }
        // After resume the checkboxes are filled from the saved prefs again, so the kicker box
        // must still be checked.
        controller.resume()
        assertTrue(activity.findViewById<CheckBox>(R.id.cbPrefPushKicker).isChecked)
    }

    @Test
    fun feedbackPrivacyAndAboutStartTheirIntents() {
        val activity = settings().get()
        val started = listOf(R.id.coPrefFeedback, R.id.coPrefPrivacy, R.id.coPrefAbout).map {
            activity.findViewById<View>(it).performClick()
            // Each click's intent is taken right after it, so the three results stay in row order.
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_VIEW), started.map { it.action })
        assertEquals("mailto:feedback@app-maker.example", started[0].dataString)
        assertEquals("Tifosi 1.0", started[0].getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /**
     * Without a store connection the billing flow cannot start: it shows iap_error and leaves the
     * purchase flag and the check mark untouched.
     */
    @Test
    fun anAdFreeRowWithoutAStoreShowsTheErrorAndSetsNoFlag() {
        val activity = settings().get()
        activity.findViewById<View>(R.id.coPrefIAPNoAds).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.iap_error) }
        assertFalse(Prefs(app).purchasedLifetimeNoAds)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.ivPrefIAPNoAds).visibility)
    }

    @Test
    fun aPurchaseFromTheBillingFlowSetsItsFlagAndCheckMarkAndTurnsAdsOff() {
        val activity = settings().get()
        val purchase = Purchase("""{"productId":"no_ads_one_month","purchaseToken":"token","acknowledged":true}""", "signature")
        // The purchase is handed to the billing manager's update listener with an OK result, as
        // the store would after a completed flow.
        activity.fragment<SectionSettingsFragment>().billingManager.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        assertTrue(Prefs(app).activeSubscriptionNoAds)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivPrefIAPNoAdsSub).visibility)
        assertFalse(AppUtils.adsEnabled(app))
    }
}
