/*
 * Operations share one busy flag. flagStartAsync sets it on the calling thread and throws if it is
 * already set; flagEndAsync clears it on the main thread before the listener runs. startSetup must
 * succeed before any query, consume or purchase, since those call mService directly. A purchase
 * holds the flag from launchPurchaseFlow until handleActivityResult, so the host activity must
 * forward its results. disposeWhenFinished defers unbinding while an operation runs, and
 * flagEndAsync completes it.
 */
package com.dw.sdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Talks to the Play Store's in-app billing service (API version 3): binds to it, checks that
 * in-app billing is supported, queries owned purchases and product details, starts the buy
 * flow and consumes purchases. Queries and consumes run on a worker thread, one operation at a
 * time, and every listener is called on the main thread. It checks no signature: BillMgr sends
 * purchase and signature to the game's server.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes returned by the billing service; the negative ones below are made up by this helper
     * for failures it detects itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys of the bundles and intents in the billing service's replies.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported answered OK; cleared on disconnect and on dispose.
     */
    boolean mSetupDone = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync; mAsyncOperation names the running
     * operation in the busy error.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Set when disposeWhenFinished is called mid-operation; flagEndAsync then disposes.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Request code and listener of the purchase flow in progress; handleActivityResult matches
     * incoming results against them.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv, JSONObject extra);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The key is kept for a signature check that this helper leaves to the game's server. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    /**
     * Binds to the billing service with the activity the BillMgr holds now. The listener hears a
     * failure at once when the device has no billing service, else once the service is bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener, BillMgr billMgr) {
        // The activity that BillMgr holds at this moment replaces the constructor's context, both
        // for binding and for the package name.
        mContext = billMgr.getContext();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service makes isGPServiceAvailable false until the service reconnects
                // and the check passes again.
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // API version 3 and the in-app item type. Any other code leaves setup undone
                    // and is passed on in the result.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // Runs on the main thread, where Android delivers ServiceConnection callbacks.
                listener.onIabSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Bound by explicit package, because Android requires explicit intents for bindService.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that disposeWhenFinished does not unbind a connection that was never
            // made.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isGPServiceAvailable() {
        // Both checks are needed: setup may have failed with the service bound, and the service
        // may drop after setup.
        return mSetupDone && mService != null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        // No extra object is given, so the listener receives null.
        queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus, null, listener);
    }

    /**
     * Lists the owned in-app purchases and, with querySkuDetails, the details of the owned skus
     * and of moreItemSkus (BillMgr sells in-app items only, so moreSubsSkus is not asked for).
     * The listener gets extra back unchanged. Throws IllegalStateException while another
     * operation runs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final JSONObject extra, final QueryInventoryFinishedListener listener) {
        // Throws here, on the caller's thread, before any thread starts.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    String pkg = mContext.getPackageName();
                    String token = null;
                    // Owned purchases come in pages. Each reply may carry a continuation token
                    // that fetches the next page, and an empty or missing token ends the loop.
                    do {
                        Bundle owned = mService.getPurchases(3, pkg, ITEM_TYPE_INAPP, token);
                        int response = owned.getInt(RESPONSE_CODE);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are parallel: entry i of each describes the
                        // same purchase.
                        for (int i = 0; i < data.size(); i++) {
                            // Bad purchase JSON throws JSONException, which the generic catch
                            // turns into an IABHELPER_REMOTE_EXCEPTION result.
                            inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                        }
                        token = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (token != null && token.length() > 0);
                    if (querySkuDetails) {
                        // Owned skus come first, then each sku in moreItemSkus that is not already
                        // present, so no sku is asked for twice.
                        ArrayList<String> skus = new ArrayList<>(inv.getAllOwnedSkus());
                        if (moreItemSkus != null) {
                            for (String sku : moreItemSkus) {
                                if (!skus.contains(sku)) {
                                    skus.add(sku);
                                }
                            }
                        }
                        // The service answers at most 20 skus per call.
                        for (int from = 0; from < skus.size(); from += 20) {
                            Bundle query = new Bundle();
                            // With 45 skus the loop sends 0-19, 20-39 and 40-44. The slice is
                            // copied because putStringArrayList needs an ArrayList and subList
                            // returns a view.
                            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(from, Math.min(from + 20, skus.size()))));
                            Bundle details = mService.getSkuDetails(3, pkg, ITEM_TYPE_INAPP, query);
                            int response = details.getInt(RESPONSE_CODE);
                            if (response != BILLING_RESPONSE_RESULT_OK) {
                                throw new IabException(new IabResult(response, "Error refreshing inventory (querying prices of items)."));
                            }
                            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                                inv.addSkuDetails(new SkuDetails(json));
                            }
                        }
                    }
                } catch (IabException e) {
                    // The first failing reply's code and message become the result; inv keeps
                    // whatever was gathered before it.
                    result = e.mResult;
                } catch (Exception e) {
                    Log.e(TAG, "queryInventory failed", e);
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult fResult = result;
                final Inventory fInv = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener can start
                        // the next operation, such as a consume, without the busy exception.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(fResult, fInv, extra);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token identifies what to consume; the service's code becomes
                    // the result's code.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult fResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // Same order as the query: free the flag, then report.
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, fResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the service for the buy intent and starts it for result; handleActivityResult then
     * finishes the flow. A refusal or failure reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Not released on success; the flag stays set until handleActivityResult sees the purchase
        // activity's result.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData travels with the purchase as its developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // The flag stays held; the outcome arrives later through handleActivityResult.
                return;
            }
            // A non-OK reply is passed on with the service's code.
            result = new IabResult(response, "Unable to buy item");
        } catch (android.content.IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path frees the flag and tells the listener synchronously, with no
        // purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Finishes a purchase flow started with this request code; other results are left alone
     * (returns false).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode starts at 0 and the listener at null, so no result is claimed before a
        // purchase flow starts.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a second delivery of the same result returns false instead
        // of being reported twice.
        mPurchaseListener = null;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // Checks run in this order: canceled by the user, any other non-OK result code, missing
        // data, and then the service's own code inside the data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE extra counts as OK.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData");
            } else {
                try {
                    // The signature is kept as delivered, even if null, for the server to check.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Unbinds from the service, at once or when the running operation ends. */
    public void disposeWhenFinished() {
        // Only the request is recorded now; flagEndAsync calls back here once the operation ends.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
            return;
        }
        mSetupDone = false;
        if (mServiceConn != null) {
            // Unbinds with the context that was used to bind, the one startSetup took from
            // BillMgr.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    void flagStartAsync(String operation) {
        // For example, a consume started while a query runs throws here, and the message names
        // both operations.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
                    + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // A dispose requested mid-operation runs now. The flag is reset first, so
        // disposeWhenFinished does not defer again.
        if (mDisposeAfterAsync) {
            mDisposeAfterAsync = false;
            disposeWhenFinished();
        }
    }

    /**
     * Carries an IabResult out of the worker's try block, so the failure code survives the catch.
     */
    static class IabException extends Exception {
        final IabResult mResult;

        IabException(IabResult result) {
            super(result.getMessage());
            mResult = result;
        }
    }
}
