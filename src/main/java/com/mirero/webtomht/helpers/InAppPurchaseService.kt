/*
 * Tracks whether the remove_ads in-app product is owned, and lets the user buy it through Play
 * Billing. init must run first: it builds the shared client with this object as the purchase
 * listener and connects asynchronously. When setup succeeds, owned purchases are read and passed
 * to handlePurchases, which writes the ads-removed flag through PreferencesHelper. A purchase
 * starts in queryRemoveAdsProductSku, whose async result calls purchaseNoAds to open the billing
 * flow. The outcome arrives in onPurchasesUpdated and takes the same handlePurchases path.
 */
package com.mirero.webtomht.helpers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

object InAppPurchaseService : PurchasesUpdatedListener {
    private const val TAG = "In-app purchase service"

    private const val REMOVE_ADS_PRODUCT = "remove_ads"
    private lateinit var applicationContext: Context

    /**
     * Built once in init and used by every other member, so calling any of them before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var billingClient: BillingClient

    fun init(context: Context) {
        // The application context is stored instead of the passed one, so the singleton never
        // holds an Activity.
        this.applicationContext = context.applicationContext
        val appContext = context.applicationContext
        Log.i(TAG, "Init...")

        // Create initial billing client
        this.billingClient = BillingClient.newBuilder(appContext)
            .enablePendingPurchases()
            .setListener(this).build()

        // Start client connection async
        this.billingClient.startConnection(object : BillingClientStateListener {
            // Only an OK setup triggers the purchase query; any other response code is ignored and
            // not retried.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Billing client successfully set up")
                    queryPurchases(context)
                }
            }
            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected")
                // Reconnects with this same listener, so each later successful setup reads
                // purchases again.
                billingClient.startConnection(this)
            }
        })
    }

    internal fun queryPurchases(context: Context) {
        if (!this.billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        // The owned in-app purchases are read here; a null list skips handling and leaves the
        // stored flag as it was.
        val result = this.billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        val purchases = result.purchasesList

        if (purchases != null) {
            handlePurchases(purchases)
        }
    }

    /**
     * The first entry that is PURCHASED and lists remove_ads decides the flag; a PENDING
     * remove_ads entry does not count.
     */
    private fun handlePurchases(purchasesList: MutableList<Purchase>) {
        Log.i(TAG, "Found purchases number: " + purchasesList.size);
        val noAds = purchasesList.firstOrNull{
            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                it.skus.any {s -> s.equals(REMOVE_ADS_PRODUCT)  }
        }
        if (noAds != null) {
            Log.i(TAG, "noAds purchase is FOUND")
            // Play Billing expects each purchase to be acknowledged, so one is sent only when
            // still unacknowledged, and its result is not checked.
            if (!noAds.isAcknowledged) {
                val acknowledgePurchaseParams =  AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(noAds!!.purchaseToken)
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {}
            }

            PreferencesHelper.setAdsRemoved(true)
            print(noAds)
        } else {
            // The flag is cleared when nothing matches, so a list holding only a pending
            // remove_ads purchase sets it to false.
            PreferencesHelper.setAdsRemoved(false)
            Log.i(TAG, "noAds purchase is NOT found")
        }
    }

    /**
     * skuDetails comes from querySkuDetailsAsync; launching only opens the Play purchase screen,
     * and the result code is just logged.
     */
    fun purchaseNoAds(activity: Activity, skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails).build()

        val responseCode: BillingResult =
            billingClient!!.launchBillingFlow(activity, billingFlowParams)
        Log.i(TAG, "launchPurchaseFlow result ${responseCode}")
    }

    fun queryRemoveAdsProductSku(activity: Activity) {
        val skus = ArrayList<String>()
        skus.add(REMOVE_ADS_PRODUCT)
        val skuDetailsParams =  SkuDetailsParams.newBuilder()
        skuDetailsParams.setSkusList(skus).setType(BillingClient.SkuType.INAPP)

        Log.i(TAG, "querieng Skus}");
        billingClient.querySkuDetailsAsync(skuDetailsParams.build()) {
                result, skuList ->  Log.i(TAG, "onSkuDetailsResponse ${result.responseCode}")
            if (skuList != null) {
                for(sku in skuList) {
                    Log.i(TAG, sku.toString());
                    // Only the entry whose id equals remove_ads starts the billing flow; other
                    // returned entries are just logged.
                    if (sku.sku == REMOVE_ADS_PRODUCT) {
                        purchaseNoAds(activity, sku)
                    }
                }
            } else {
                Log.i(TAG, "No skus found from query")
            }

        }
    }

    override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchaseList: MutableList<Purchase>?
    ) {
        // A cancelled or failed purchase only logs, so the stored ads flag keeps its previous
        // value.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null)  {
            Log.i(TAG, "onPurchasesUpdated found " + purchaseList.size + " purchases")
            handlePurchases(purchaseList)
        } else {
            Log.i(TAG, "onPurchasesUpdated NO purchase was done")
        }

    }

}
