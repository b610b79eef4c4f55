/*
 * Stand-in for the Play Store's billing service, which is absent here: a Robolectric shadow of the
 * billing library's client builder hands out a client that answers as the store would. The store
 * lists the remove_ads product, this user owns nothing, and a purchase prints the offer and ends
 * as cancelled by the user. Registered in robolectric.properties.
 */
package com.mirero.webtomht.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the app a billing client whose answers are all fixed, and its build() accepts any builder,
 * whereas the billing library's build() throws when no purchases listener was set or pending
 * purchases were not enabled.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClient {

    /** The store's in-app products, as the store hands out their details. */
    private static final String[] PRODUCTS = {"{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"price\":\"€1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\",\"title\":\"Remove ads\","
            + "\"description\":\"No more ads in the app\"}"};

    private static SkuDetails sLastOffer;
    @RealObject
    private BillingClient.Builder mBuilder;
    private PurchasesUpdatedListener mListener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return mBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StoreClient(mListener);
    }

    /** The product of the latest purchase flow, or null. */
    public static SkuDetails getLastOffer() {
        return sLastOffer;
    }

    @Resetter
    public static void reset() {
        sLastOffer = null;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The store's answers to the client calls. */
    private static class StoreClient extends BillingClient {
        private final PurchasesUpdatedListener mListener;
        private boolean mReady;

        StoreClient(PurchasesUpdatedListener listener) {
            mListener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            mReady = true;
            later(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public boolean isReady() {
            return mReady;
        }

        /** Nothing is owned. */
        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>());
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // This answers OK even if startConnection was never called, whereas the library's
            // client answers SERVICE_DISCONNECTED while it is not ready.
            List<SkuDetails> found = new ArrayList<>();
            try {
                for (String product : PRODUCTS) {
                    SkuDetails details = new SkuDetails(product);
                    if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                        found.add(details);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            later(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
        }

        /** Shows the offer (zzj() is the params' product list in billing 4.0.0); the user cancels. */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // This ignores mReady and the activity and opens no screen, whereas the library
            // answers SERVICE_DISCONNECTED when not connected. The OK returned here only means the
            // flow started; the cancellation reaches the app later through the listener.
            sLastOffer = params.zzj().get(0);
            System.out.println("[store] offer: " + sLastOffer.getTitle() + ", " + sLastOffer.getPrice()
                    + " (" + sLastOffer.getDescription() + ")");
            System.out.println("[store] the user cancelled the purchase");
            later(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }

        // Not called by the app.
        @Override
        public int getConnectionState() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endConnection() {
            // This throws, whereas the library's client closes its service connection, so any call
            // to it fails here.
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                      PriceChangeConfirmationListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
