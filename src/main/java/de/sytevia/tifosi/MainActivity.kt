/*
 * Hosts the bottom-navigation screen; on creation it wires navigation, billing and push-topic
 * subscriptions from the stored preferences. BillingManager reports owned purchases back through
 * onEntitledPurchases, which records no-ads flags in Prefs. The interstitial handle from AppConfig
 * is auto-reloaded only while the activity is resumed, and is shown when shouldShowAd allows. Two
 * one-time info dialogs appear on resume until their shown flags are stored.
 */
package de.sytevia.tifosi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.intentsoftware.addapptr.AATKit
import de.sytevia.tifosi.AppConfig.Companion.interstitial
import de.sytevia.tifosi.network.RequestData
import de.sytevia.tifosi.util.AppUtils.Companion.shouldShowAd

class MainActivity : AppCompatActivity() {

    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottomNavigation)

        val navController = findNavController(R.id.navHostFragment)
        // Tab selection drives the navHostFragment controller, and the selected tab follows the
        // controller's destination.
        bottomNavigationView.setupWithNavController(navController)

        setupBillingManager()

        // Re-applies topic subscriptions from the stored notification flags each time the activity
        // is created.
        AppConfig.subscribeToChannels(this)


        //set ticker url
        if (RequestData.matchesProfis.isNotEmpty()) {
            if (packageName == "de.sytevia.deg")
                TifosiApp.setTickerUrl()
        }
    }

    /**
     * A new intent delivered to the running activity switches the bottom bar to the news section,
     * which navigates there through the controller bound in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottomNavigation)

        bottomNavigationView.selectedItemId = R.id.sectionNewsFragment
    }

    override fun onResume() {
        super.onResume()

        // AATKit is told about the resume before the placement is reloaded or shown; onPause
        // undoes these steps in reverse order.
        AATKit.onActivityResume(this)

        AATKit.startPlacementAutoReload(interstitial)

        if (shouldShowAd(this)) {
            AATKit.showPlacement(interstitial)
        }

        // Both dialogs can appear in the same first resume. Each flag is stored right after show,
        // so later resumes skip that dialog.
        if (!Prefs(this).iapDialogShown) {
            showInAppPurchaseInfoDialog()
        }
        if (!Prefs(this).filterDialogShown) {
            showFilterInfoDialog()
        }
    }

    override fun onPause() {
        AATKit.stopPlacementAutoReload(interstitial)

        AATKit.onActivityPause(this)
        super.onPause()
    }

    private fun setupBillingManager() {
        billingManager = BillingManager(this, ::onEntitledPurchases, ::onPurchase)
    }

    /**
     * A purchase can carry several SKUs. The lifetime SKU sets purchasedLifetimeNoAds, the monthly
     * one sets activeSubscriptionNoAds, and any other SKU is ignored.
     */
    private fun onEntitledPurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            purchase.skus.forEach { sku ->
                when (sku) {
                    "no_ads_lifetime" -> {
                        Prefs(this).purchasedLifetimeNoAds = true
                    }
                    "no_ads_one_month" -> {
                        Prefs(this).activeSubscriptionNoAds = true
                    }
                }
            }
        }
    }

    private fun onPurchase(purchase: Purchase) {

    }

    private fun showInAppPurchaseInfoDialog() {
        val dialog = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.iap_info_dialog_title))
            setMessage(R.string.iap_info_dialog_message)
            setPositiveButton(android.R.string.yes) { tempDialog, _ ->
                tempDialog.dismiss()

            }
        }.create()

        dialog.show()
        Prefs(this).iapDialogShown = true
    }

    private fun showFilterInfoDialog() {
        val dialog = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.filter_info_dialog_title))
            setMessage(R.string.filter_info_dialog_message)
            setPositiveButton(android.R.string.yes) { tempDialog, _ ->
                tempDialog.dismiss()

            }
        }.create()

        dialog.show()
        Prefs(this).filterDialogShown = true
    }
}
