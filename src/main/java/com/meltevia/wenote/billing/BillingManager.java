package com.meltevia.wenote.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the billing client. purchases holds the verified purchases collected since the last
 * successful inventory query.
 */
public class BillingManager implements PurchasesUpdatedListener {
    static final String TAG = "BillingManager";

    public interface BillingListener {
        void onSetupFinished(BillingManager manager);
        void onPurchasesLoaded(List<Purchase> purchases);
        void onPurchaseFailed();
    }

    final BillingListener listener;
    boolean connected;
    BillingClient billingClient;
    /**
     * -1 until the first setup result arrives.
     */
    int responseCode = -1;

    private final Context appContext;
    private final List<Purchase> purchases = new ArrayList<>();


    public BillingManager(Context context, BillingListener listener) {
        Log.d(TAG, "Creating Billing client.");

        appContext = context;
        this.listener = listener;
        BillingClient.Builder builder = BillingClient.newBuilder(appContext);
        builder.setListener(this);
        billingClient = builder.build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startConnection(new SetupRunnable(this));
    }


    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener.
     */
    public void queryPurchases2() {
        Runnable queryToExecute = () -> {
            long time = System.currentTimeMillis();
            BillingClient client = billingClient;
            // destroy() sets billingClient to null, so work queued before destroy stops here. The
            // field is read once into client for the rest of the query.
            if (client == null) {
                //early return, billing client was destroyed
                return;
            }

            // "inapp" is the same type every Shop uses.
            Purchase.PurchasesResult purchasesResult = client.queryPurchases("inapp");
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                    + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported2()) {
                Purchase.PurchasesResult subscriptionResult =
                        client.queryPurchases("subs");
                List<Purchase> subResults =
                        purchasesResult != null ? purchasesResult.getPurchasesList() : null;
                List<Purchase> subs = subscriptionResult != null
                        ? subscriptionResult.getPurchasesList() : null;
                Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                        + (System.currentTimeMillis() - time) + "ms");
                // If we successfully got results for both requests, combine them
                // Otherwise, we will issue an error below based on the responseCode of the
                // subResults/subs
                if (subs != null) {
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subs.size());
                }
                // Subscriptions are appended to the in-app list itself, so processPurchaseQuery
                // sees both. This happens only when both lists exist and the subscription query
                // returned 0.
                if ((subResults != null) && (subs != null)
                        && (subscriptionResult.getResponseCode() == 0)) {
                    subResults.addAll(subs);
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }

            } else if (purchasesResult.getResponseCode()
                    == 0) {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
            } else {
                Log.w(TAG, "queryPurchases() got an error response code: "
                        + purchasesResult.getResponseCode());
            }
            processPurchaseQuery(purchasesResult);
        };

        executeWhenConnected(queryToExecute);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(int resultCode,
                                   List<Purchase> updatedPurchases) {
        // 0 is OK and 1 is user cancelled. The listener receives the whole accumulated purchases
        // list, not only updatedPurchases. After a query that list was cleared first, so it holds
        // exactly the queried items.
        if (resultCode == 0) {
            for (Purchase purchase : updatedPurchases) {
                handlePurchase(purchase);
            }
            listener.onPurchasesLoaded(purchases);
        } else if (resultCode == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            listener.onPurchaseFailed();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            listener.onPurchaseFailed();
        }
    }

    /**
     * Verifies a {@link Purchase} and adds it to the list of purchases
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase that fails verification is only logged and never reaches the listener.
        if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        purchases.add(purchase);
    }

    private void executeWhenConnected(Runnable runnable) {
        // When not connected, the runnable becomes the setup callback of a new connection, so it
        // runs only if that connection succeeds.
        if (connected) {
            // run command right now
            runnable.run();
        }
        else {
            // run command after setup
            startConnection(runnable);
        }
    }

    /**
     * Start a purchase flow
     */
    public void launchPurchaseFlow(final Activity activity,
                                   final String sku, final String payload) {
        // A null oldSkus makes this a plain purchase rather than a replacement.
        launchPurchaseFlow(activity, sku, null, payload);
    }


    /**
     * Start a purchase or subscription replace flow
     */
    public void launchPurchaseFlow(final Activity activity,
                                   final String sku, final ArrayList<String> oldSkus,
                                   final String payload) {
        executeWhenConnected(new LaunchPurchaseRunnable(this, oldSkus,
                sku, payload, activity));
    }



    /**
     * Initiate the async call to query Skus asynchronously. onSkuDetailsResponse will be called
     * when the query completes.
     */
    public void querySkuDetails(String itemType, List<String> productList,
                                final SkuDetailsResponseListener listener) {
        // The listener parameter shadows the listener field, so the sku details go to the caller's
        // listener.
        executeWhenConnected(() -> {
            BillingClient client = billingClient;
            if (client == null) {
                //early return, billing client was destroyed
                return;
            }

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productList);
            params.setType(itemType);
            client.querySkuDetailsAsync(params.build(),
                    (responseCode, skuDetailsList) ->
                            listener.onSkuDetailsResponse(responseCode, skuDetailsList));

        });
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.isFeatureSupported(
                "subscriptions");
        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }


    /**
     * Clean up the resources
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is ended and set to null only if it is ready. Queued work checks for that
        // null.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }


    public void startConnection(final Runnable onSetupFinished) {
        billingClient.startConnection(new BillingConnectionListener(this, onSetupFinished));
    }

    /**
     * Verifies that the purchase was signed correctly.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // undo the XOR with 1 on each character
        StringBuilder builder = new StringBuilder();
        // Each of the first 392 characters is XORed with 1. Changing either the string or the
        // bound changes the key passed to Security.verifyPurchase.
        for (int i = 0; i < 392; i++) {
            builder.append((char) ("LHHCHk@OCfjpijhF8v1C@PDG@@NB@P9@LHHCBfJB@PD@nH0*2l5dgTqherSoWdRxy*uU{jBFen1[Pk7{KtwWvY*NKl86O@lqUI[Y6Xo@yTeGp0pCt[V`o2*3bun2NbErYYcF*4bb8tyVvsnJ03N@@nUJNxIkqPy7W6P.pSlWikwLbP78sE7T.UIYH@ItY*JPdQqD2gSK{`[nrdMo2PXPB0F.rKO9Sy5jrUG5GpvkV[Lyf[MgdQnS.PFUDe`u1GVMO9O*H7noP3U4m9GkIDo6r2XJIRXK..QCES2HhJN{rHbuFrHvydoHO`oEbVh0fqcQ`5[Jd32YUwQDe*d7PYDH`k1.d0HBWc`oFqr3eYI4ovojmdcsWcDn6iwX.Nd`MXqRjPHE@P@C"
                    .charAt(i) ^ 1));
        }
        final String k = builder.toString();

        try {
            return Security.verifyPurchase(k, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }


    private void processPurchaseQuery(Purchase.PurchasesResult purchasesResult)  {
        // A non-zero response returns early and leaves the previous purchases list as it was.
        if ((billingClient == null)
                || (purchasesResult.getResponseCode() != 0)) {
            Log.w(TAG, "Billing client was null or result code ("
                    + purchasesResult.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Cleared first so that replaying through onPurchasesUpdated does not add the same
        // purchases again.
        purchases.clear();
        onPurchasesUpdated(0, purchasesResult.getPurchasesList());
    }


}
