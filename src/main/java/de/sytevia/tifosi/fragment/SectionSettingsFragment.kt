/*
 * Shows the settings screen: each time the fragment resumes, it loads every toggle from Prefs into
 * its check box, and each time it pauses, it writes all of them back, re-subscribes the
 * notification channels and applies the analytics choice. Tapping a row only flips its check box,
 * and nothing is stored until onPause runs. A BillingManager built in onResume sends two kinds of
 * result back here: onEntitledPurchases for purchases already held and onPurchase for a new one.
 * Both mark the matching no-ads row and set its flag in Prefs. The two ad-free rows fetch product
 * details and start the purchase flow from them.
 */
package de.sytevia.tifosi.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import de.sytevia.tifosi.AppConfig
import de.sytevia.tifosi.BillingManager
import de.sytevia.tifosi.Prefs
import de.sytevia.tifosi.R
import de.sytevia.tifosi.util.AppUtils

class SectionSettingsFragment : Fragment() {
    /**
     * Assigned in onResume, so the purchase click handlers and billing callbacks rely on at least
     * one resume having happened. Every resume replaces the instance with a new one.
     */
    lateinit var billingManager: BillingManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The first lambda receives purchases the user already holds and the second receives a
        // newly completed purchase. This must be built before setPreferencesUi wires the purchase
        // rows that call it.
        billingManager = BillingManager(
                requireActivity(),
                { onEntitledPurchases(it) },
                { onPurchase(it) })
        setPreferencesUi()
    }

    /**
     * Runs on every resume, so the check boxes are reset from Prefs each time. Nothing is lost by
     * this, because onPause has already written the previous on-screen values.
     */
    private fun setPreferencesUi() {
        val appContext = requireActivity().applicationContext

        // ad free
        requireView().findViewById<View>(R.id.coPrefIAPNoAds).setOnClickListener {
            // Fetches the one-time product's details and launches the purchase flow with them. A
            // completed purchase then reaches onPurchase through the callback given to the
            // BillingManager constructor. Both arguments of the error callback are ignored, so
            // every failure shows the same toast.
            billingManager.queryOneTimePurchaseSkuDetails(
                    { skuDetails -> billingManager.launchBillingFlow(requireActivity(), skuDetails) },
                    { _, _ ->
                        Toast.makeText(appContext, R.string.iap_error, Toast.LENGTH_LONG).show()
                    })
        }
        requireView().findViewById<View>(R.id.coPrefIAPNoAdsSub).setOnClickListener {
            // Same flow as the row above, but for the subscription product.
            billingManager.querySubscriptionSkuDetails(
                    { skuDetails -> billingManager.launchBillingFlow(requireActivity(), skuDetails) },
                    { _, _ ->
                        Toast.makeText(appContext, R.string.iap_error, Toast.LENGTH_LONG).show()
                    })
        }

        // push notifications
        requireView().findViewById<CheckBox>(R.id.cbPrefPushHansa).isChecked = Prefs(appContext).hansaNotifications
        // Each row only toggles its check box. The value reaches Prefs later, in writePreferences
        // during onPause.
        requireView().findViewById<View>(R.id.coPrefPushHansa).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefPushHansa).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefPushHansa).isChecked
        }
        requireView().findViewById<CheckBox>(R.id.cbPrefPushSportbuzzer).isChecked = Prefs(appContext).sportbuzzerNotification
        requireView().findViewById<View>(R.id.coPrefPushSportbuzzer).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefPushSportbuzzer).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefPushSportbuzzer).isChecked
        }
        requireView().findViewById<CheckBox>(R.id.cbPrefPushLiga3).isChecked = Prefs(appContext).turusNotifications
        requireView().findViewById<View>(R.id.coPrefPushLiga3).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefPushLiga3).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefPushLiga3).isChecked
        }
        requireView().findViewById<CheckBox>(R.id.cbPrefPushSvz).isChecked = Prefs(appContext).svzNotifications
        requireView().findViewById<View>(R.id.coPrefPushSvz).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefPushSvz).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefPushSvz).isChecked
        }
        requireView().findViewById<CheckBox>(R.id.cbPrefPushKicker).isChecked = Prefs(appContext).kickerNotifications
        requireView().findViewById<View>(R.id.coPrefPushKicker).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefPushKicker).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefPushKicker).isChecked
        }
        requireView().findViewById<CheckBox>(R.id.cbPrefPushNdr).isChecked = Prefs(appContext).ndrNotifications
        requireView().findViewById<View>(R.id.coPrefPushNdr).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefPushNdr).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefPushNdr).isChecked
        }
        // Opens a feedback email template; the clicked view argument is not used.
        requireView().findViewById<View>(R.id.coPrefFeedback).setOnClickListener { v: View? ->
            AppUtils.createFeedbackEmailTemplate(requireActivity())
        }

        // data privacy
        requireView().findViewById<CheckBox>(R.id.cbPrefBrowser).isChecked = Prefs(appContext).useExternalBrowser
        requireView().findViewById<View>(R.id.coPrefBrowser).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefBrowser).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefBrowser).isChecked
        }
        requireView().findViewById<CheckBox>(R.id.cbPrefNewsPictures).isChecked = Prefs(appContext).loadNewsPictures
        requireView().findViewById<View>(R.id.coPrefNewsPictures).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefNewsPictures).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefNewsPictures).isChecked
        }
        // This value is only displayed here. It takes effect on analytics collection only when
        // writePreferences runs.
        requireView().findViewById<CheckBox>(R.id.cbPrefAnalytics).isChecked = Prefs(appContext).allowAnalytics
        requireView().findViewById<View>(R.id.coPrefAnalytics).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbPrefAnalytics).isChecked = !requireView().findViewById<CheckBox>(R.id.cbPrefAnalytics).isChecked
        }
        // Both links open through ACTION_VIEW whatever the useExternalBrowser setting is.
        requireView().findViewById<View>(R.id.coPrefPrivacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-publisher.example/datenschutzerklaerung.htm")))
        }
        requireView().findViewById<View>(R.id.coPrefAbout).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example/app/impressum.htm")))
        }
    }

    /**
     * Called by BillingManager with the purchases the user already holds. A purchase may carry
     * several SKUs: each known one reveals its marker view and sets its Prefs flag, and unknown
     * SKUs are ignored. Flags are only ever set to true here, so an empty list leaves earlier
     * values unchanged. Example: a purchase with skus [no_ads_one_month] reveals ivPrefIAPNoAdsSub
     * and sets activeSubscriptionNoAds.
     */
    fun onEntitledPurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            for (sku in purchase.skus) {
                when(sku) {
                    "no_ads_lifetime" -> {
                        requireView().findViewById<CheckBox>(R.id.ivPrefIAPNoAds).visibility = View.VISIBLE
                        Prefs(requireContext()).purchasedLifetimeNoAds = true
                    }
                    "no_ads_one_month" -> {
                        requireView().findViewById<CheckBox>(R.id.ivPrefIAPNoAdsSub).visibility = View.VISIBLE
                        Prefs(requireContext()).activeSubscriptionNoAds = true
                    }
                }
            }
        }
    }

    /**
     * Handles one newly completed purchase using the same SKU mapping as onEntitledPurchases. It
     * must run while the fragment has a view, because requireView throws otherwise.
     */
    fun onPurchase(purchase: Purchase) {
        for (sku in purchase.skus) {
            when(sku) {
                "no_ads_lifetime" -> {
                    requireView().findViewById<CheckBox>(R.id.ivPrefIAPNoAds).visibility = View.VISIBLE
                    Prefs(requireContext()).purchasedLifetimeNoAds = true
                }
                "no_ads_one_month" -> {
                    requireView().findViewById<CheckBox>(R.id.ivPrefIAPNoAdsSub).visibility = View.VISIBLE
                    Prefs(requireContext()).activeSubscriptionNoAds = true
                }
            }
        }
    }

    override fun onPause() {
        // Saves first, so that the channel setup below runs after the new notification flags are
        // stored.
        writePreferences()

        // reload notification channel setup in case it was touched in preferences above
        val appContext = requireActivity().applicationContext
        AppConfig.subscribeToChannels(appContext)
        super.onPause()
    }

    /**
     * Copies every check box into its Prefs field, creating a fresh Prefs wrapper on the
     * application context for each assignment.
     */
    private fun writePreferences() {
        val appContext = requireActivity().applicationContext
        Prefs(appContext).hansaNotifications = requireView().findViewById<CheckBox>(R.id.cbPrefPushHansa).isChecked
        Prefs(appContext).sportbuzzerNotification = requireView().findViewById<CheckBox>(R.id.cbPrefPushSportbuzzer).isChecked
        Prefs(appContext).turusNotifications = requireView().findViewById<CheckBox>(R.id.cbPrefPushLiga3).isChecked
        Prefs(appContext).svzNotifications = requireView().findViewById<CheckBox>(R.id.cbPrefPushSvz).isChecked
        Prefs(appContext).ndrNotifications = requireView().findViewById<CheckBox>(R.id.cbPrefPushNdr).isChecked
        Prefs(appContext).kickerNotifications = requireView().findViewById<CheckBox>(R.id.cbPrefPushKicker).isChecked
        Prefs(appContext).useExternalBrowser = requireView().findViewById<CheckBox>(R.id.cbPrefBrowser).isChecked
        Prefs(appContext).loadNewsPictures = requireView().findViewById<CheckBox>(R.id.cbPrefNewsPictures).isChecked
        Prefs(appContext).allowAnalytics = requireView().findViewById<CheckBox>(R.id.cbPrefAnalytics).isChecked
        // Reads back the value just stored and switches Firebase Analytics collection on or off to
        // match. Unticking the box therefore disables collection from this pause onward.
        FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(Prefs(appContext).allowAnalytics)
    }
}
