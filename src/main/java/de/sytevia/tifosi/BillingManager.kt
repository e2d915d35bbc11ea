/*
 * Manages the ad-free purchases through one BillingClient that starts connecting as soon as the
 * object is built. After a successful setup, owned in-app and subscription purchases are queried
 * separately. Each purchase in the PURCHASED state is acknowledged if needed, and each query
 * reports its list once to onEntitledPurchases. Purchases finished in a flow started by
 * launchBillingFlow come back through onPurchasesUpdated, which acknowledges and reports them one
 * by one. launchBillingFlow needs the SkuDetails that a querySkuDetails callback has delivered
 * first.
 */
package de.sytevia.tifosi

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The ad-free products on Google Play Billing. Once connected, the owned in-app and subscription
 * purchases are acknowledged where needed and reported to onEntitledPurchases; each purchase made in
 * the billing flow is acknowledged and reported to onPurchase.
 */
class BillingManager(
        activity: Activity,
        private val onEntitledPurchases: (List<Purchase>) -> Unit,
        private val onPurchase: (Purchase) -> Unit) : PurchasesUpdatedListener {

    /**
     * setListener(this) routes the results of every billing flow to onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any other setup result skips the restore, and since the disconnect handler is
                // empty, no entitlement callback follows.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Two independent async queries, so onEntitledPurchases runs twice with
                    // separate lists, and their answers may arrive in either order.
                    restorePurchases(BillingClient.SkuType.INAPP)
                    restorePurchases(BillingClient.SkuType.SUBS)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun restorePurchases(skuType: String) {
        billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Pending purchases are dropped; an empty result is still reported, as an empty
                // list.
                val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                // Acknowledgement is started before the report, but its result is not awaited and
                // is ignored.
                owned.forEach(::acknowledge)
                onEntitledPurchases(owned)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancelled or failed flow reports nothing; a null purchase list counts as empty.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
            acknowledge(it)
            onPurchase(it)
        }
    }

    private fun acknowledge(purchase: Purchase) {
        // Purchases that are already acknowledged are not sent again.
        if (purchase.isAcknowledged) return
        billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
    }

    /** no_ads_lifetime, an in-app product. */
    fun queryOneTimePurchaseSkuDetails(onSkuDetails: (SkuDetails) -> Unit, onError: (Int, String) -> Unit) {
        querySkuDetails("no_ads_lifetime", BillingClient.SkuType.INAPP, onSkuDetails, onError)
    }

    /** no_ads_one_month, a subscription. */
    fun querySubscriptionSkuDetails(onSkuDetails: (SkuDetails) -> Unit, onError: (Int, String) -> Unit) {
        querySkuDetails("no_ads_one_month", BillingClient.SkuType.SUBS, onSkuDetails, onError)
    }

    private fun querySkuDetails(sku: String, skuType: String, onSkuDetails: (SkuDetails) -> Unit, onError: (Int, String) -> Unit) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(skuType).build()
        // A non-OK answer and an OK answer with no matching product both end in onError; the
        // second passes the OK code with its debug message.
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val skuDetails = skuDetailsList?.firstOrNull()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                onSkuDetails(skuDetails)
            } else {
                onError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }
}
