/*
 * Runs in-app purchases through an IabHelper and confirms each one with a remote verification
 * server before it is consumed. initBill must run first: it stores the activity and listener,
 * starts helper setup, registers a purchases-updated receiver and, once setup succeeds, queries
 * the inventory. doPay queries the given SKUs and verifies any purchase still in state 0 instead
 * of starting a new one. Otherwise it adds price data to the extra JSON and launches the purchase
 * flow. Purchase results, inventory queries and broadcasts all feed requestPayVerify, which posts
 * the receipt to the URL set by setPayVerifyIp. A verified purchase is consumed and reported, or
 * held until the window regains focus.
 */
package com.dw.sdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.dw.sdk.overseabase.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 客户端计费管理类
 *
 */

public class BillMgr implements IabBroadcastReceiver.IabBroadcastListener , IabHelper.QueryInventoryFinishedListener,IabHelper.OnConsumeFinishedListener
        ,IabHelper.OnIabPurchaseFinishedListener{

    private static final String TAG="BillMgr";
    /**
     * Shared instance created by getInstance; helper callbacks are registered with getInstance(),
     * so they reach this instance even if another BillMgr is built with the public constructor.
     */
    private static BillMgr sBillMgr;

    /**
     * Set by initBill and null before it; used for string resources, receiver registration,
     * launching the purchase flow and showing the alert dialog.
     */
    private Activity mActivity;
    IabHelper mIabHelper;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Inventory from the most recent query; receivedBroadcast reads its purchases and does nothing
     * while it is still null.
     */
    Inventory mInventory;
    /**
     * SKU details cached by the inventory query after setup; recoverBill re-queries these SKUs and
     * is a no-op while this is null.
     */
    private List<SkuDetails> mProductDetailList=null;
    private BillingUpdatesListener mBillingUpdatesListener;
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * requestPayVerify reads only the first element as the verification URL and returns without
     * any callback while this pair is null.
     */
    Pair<String,Integer> mPayVerifyIpPortPair;
    /**
     * Set together with the three mLast fields when verification succeeds without window focus; it
     * holds one event, so a later success before focus returns replaces the stored values.
     */
    boolean mHasPaySuccEvent=false;
     /**
      * Starts false, so a success verified before the first focus report is deferred rather than
      * delivered.
      */
     boolean mHasFocus=false;
    String mLastOrderId="";
    String mLastSku="";
    String mLastPayload="";
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    public BillMgr() {
        Log.d(TAG, "BillMgr.creator");
    }

    /**
     * Keeps only digits and dots, so a localized price such as "$4.99" becomes "4.99"; a null
     * price yields an empty string.
     */
    private String formatPrice(String price){
        if (price!=null){
            StringBuffer sbf=new StringBuffer();
            int pricelength=price.length();
            for (int i=0;i<pricelength;i++){
                char ch=price.charAt(i);
                if ((ch>='0'&&ch<='9')||'.'==ch){
                    sbf.append(ch);
                }

            }
            return sbf.toString();
        }
        return "";
    }

    /**
     * Lazily creates the instance on first call and returns the same object afterwards.
     */
    public static BillMgr getInstance() {
        if (sBillMgr == null) {
            sBillMgr = new BillMgr();

        }
        return sBillMgr;
    }

    /**
     * Any exception from the package lookup, including the not-found case, is read as the store
     * app being absent.
     */
    private static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Requires initBill to have run, since mIabHelper is dereferenced at once; goodsId is looked
     * up in the queried inventory, and extra comes back as ext in the query callback.
     */
    public void doPay(final String goodsId, List<String> skuList, final JSONObject extra) {
        // When the service is not ready, setup is restarted with the stored activity and listener
        // and this call ends in a failure callback; the caller has to call doPay again.
        if (! mIabHelper.isGPServiceAvailable()){
            initBill(mActivity,mBillingUpdatesListener);
            if (mBillingUpdatesListener!=null){
                mBillingUpdatesListener.onPurchaseFail(mActivity.getString(R.string.initing_google_play_service));
            }

            Log.e(TAG, "BillMgr.doPay() cancel because gp service is not inited!! ");
            return;
        }
        try {
            mIabHelper.queryInventoryAsync(true, skuList, null,extra,new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory,JSONObject ext) {



                    try {
                        if (result.isFailure()) {
                            // Handle failure here.
                            Log.e(TAG, "BillMgr.doPay() Failed to query inventory: " + result);
                            if (mBillingUpdatesListener!=null){
                                mBillingUpdatesListener.onPurchaseFail("BillMgr.doPay() 1 Failed to query inventory: "+result);
                            }
                            return;
                        }
                        mInventory = inventory;
                        List<Purchase> pruchaseList=mInventory.getAllPurchases();
                        int purchaseCount=pruchaseList.size();
                        int i=0;
                        boolean hasUnconsumedOrder=false;
                        // Stops at the first purchase in state 0, leaving i at its index, and
                        // consumes state-1 purchases met before it; for states [1,0,1] the first
                        // is consumed, the loop breaks at i=1 and the third is untouched.
                        for (;i<purchaseCount;i++){

                            Purchase purchase=pruchaseList.get(i);
                            if (purchase==null){
                                continue;
                            }
                            if (purchase.getPurchaseState()==0){
                                hasUnconsumedOrder=true;
                                break;
                            }else if (1==purchase.getPurchaseState()){
                                mIabHelper.consumeAsync(purchase,getInstance());
                            }
                        }

                        Log.d(TAG, "BillMgr.onQueryInventoryFinished.doPay purchase size: " + " purchase list size "+pruchaseList.size() + " result =" +result);

                        // A pending state-0 purchase blocks a new purchase: it is sent for
                        // verification and no purchase flow is launched.
                        if (hasUnconsumedOrder){
                            Purchase pv=pruchaseList.get(i);
                            requestPayVerify(pv.getOriginalJson(),pv.getSignature(),pv.getDeveloperPayload(),pv);
                            return;
                        }
                        SkuDetails skuDetails=mInventory.getSkuDetails(goodsId);
                        // The SKU must be present in the query result; otherwise the failure
                        // callback fires and nothing is launched.
                        if (skuDetails==null){

                            if (mBillingUpdatesListener!=null){
                                mBillingUpdatesListener.onPurchaseFail("BillMgr.doPay() 2 error no sku id found in google play console as "+goodsId);
                            }
                            return;
                        }
                        // Price and currency are written into the extra JSON before it is turned
                        // into the string passed as the last argument of launchPurchaseFlow; the
                        // result arrives through onIabPurchaseFinished because the listener is
                        // getInstance().
                        ext.put("price",formatPrice(skuDetails.getPrice()));
                        ext.put("currencyCode",skuDetails.getPriceCurrencyCode());
                        String extraStr=ext.toString();
                        mIabHelper.launchPurchaseFlow(mActivity, goodsId,
                                RC_REQUEST ,
                                getInstance(),extraStr);

                    }  catch (Exception ret) {
                        ret.printStackTrace();
                        if (mBillingUpdatesListener!=null){
                            mBillingUpdatesListener.onPurchaseFail("BillMgr.doPay() 3error code :" + ret.getMessage());
                        }
                    }


                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");
            if (mBillingUpdatesListener!=null){
                mBillingUpdatesListener.onPurchaseFail("BillMgr.doPay() error code :" + e.getLocalizedMessage());
            }
            if (mActivity!=null&&!isPlayStoreInstalled(mActivity)){

                // The dialog is built on the UI thread because this catch may run on any thread;
                // errors while showing it are only printed.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "showing alert dialog .......");
                        try {
                            AlertDialog.Builder builder;
                            // Material alert theme from API 21 upward; older versions use the
                            // default dialog theme.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(mActivity);
                            }


                            builder.setTitle(R.string.dialog_alert)
                                            .setMessage(R.string.googleplay_store_missing)
                                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing


                                        }
                                    })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }

    }


    public Context getContext(){
       return mActivity;

    }

    /**
     * Can run more than once, for example from doPay; the helper and receiver are created only on
     * the first call, while activity and listener are replaced and setup is started every time.
     */
    public void initBill(Activity activity,BillingUpdatesListener billingUpdatesListener) {
        Log.d(TAG, "Creating Billing client.");
         mActivity=activity;
         mBillingUpdatesListener=billingUpdatesListener;
        if (mIabHelper==null){
            mIabHelper = new IabHelper(mActivity,BASE_64_ENCODED_PUBLIC_KEY);
        }
        HttpHelper.getInstance().init(mActivity);
        if (mBroadcastReceiver==null){
            mBroadcastReceiver=new IabBroadcastReceiver( getInstance());
            // The receiver calls back into receivedBroadcast on this shared instance when this
            // action is broadcast.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
        }


       Log.d(TAG, "Starting setup.");
          mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                  Log.d(TAG, "BillMgr.initBill.onIabSetupFinished " + result);
                   try{
                       if (result!=null){
                           if (result.isSuccess()){
                               if (mBillingUpdatesListener!=null){
                                   mBillingUpdatesListener.onBillingSetupFinished(true,"succ");
                               }
                               // Queries all owned purchases and details with no extra SKU list;
                               // the result goes to onQueryInventoryFinished, which caches SKU
                               // details and verifies pending purchases.
                               mIabHelper.queryInventoryAsync(true, null, null,getInstance());

                           }else{
                               // A failed setup is only reported; no inventory query follows.
                               if (mBillingUpdatesListener!=null){
                                   mBillingUpdatesListener.onBillingSetupFinished(false,result.getMessage());
                               }
                           }
                       }
                   }catch (Exception e){
                       e.printStackTrace();
                   }
               }
                     },this
         );

    }

    /**
     * The host activity must forward its results here so the helper can complete the flow launched
     * with RC_REQUEST.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "BillMgr.receivedBroadcast " + requestCode + " " + resultCode + " " + data);
        // Pass on the activity result to the helper for handling
        mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only forwards a text summary; whether consumption succeeded is not checked and no state
     * changes.
     */
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "BillMgr.onConsumeFinished " + result +" purchase "+purchase);
        if (mBillingUpdatesListener!=null){
            mBillingUpdatesListener.onConsumeFinished("onConsumeFinished "+result);
        }

    }

    /**
     * Requires initBill to have run, since both the helper and the receiver are dereferenced.
     */
    public void onDestroy() {
        Log.d(TAG, "Destroying the manager.");
        mIabHelper.disposeWhenFinished();
        mActivity.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        try {
            Log.d(TAG, "BillMgr.onIabPurchaseFinished " + result +" purchase " +purchase);

            // A null result is handled the same as a failed one.
            if (result == null || ((result!=null) && (result.isFailure()))){
                Log.e(TAG, "Failed to query inventory: "+result);
                if (mBillingUpdatesListener!=null){
                    mBillingUpdatesListener.onPurchaseFail("Failed to query inventory: "+result);
                }
                return;
            }
            // A successful purchase is verified by the server before it is consumed; a null
            // purchase ends with no callback.
            if (purchase!=null)
            requestPayVerify(purchase.getOriginalJson(),purchase.getSignature(),purchase.getDeveloperPayload(),purchase);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory,JSONObject json) {
        Log.d(TAG, "BillMgr.onQueryInventoryFinished " + result +" inventory "+inventory);

        try {
            mInventory=inventory;
            Log.d(TAG, "BillMgr.onQueryInventoryFinished purchase size = "+mInventory.getAllPurchases().size() +" detail size = "+mInventory.getAllSkuDetails().size());
            if (result == null || ((result!=null) && (result.isFailure()))){
                Log.e(TAG, "Failed to query inventory: "+result);
                return;
            }
            mProductDetailList=mInventory.getAllSkuDetails();
            List<Purchase>purchaseList=mInventory.getAllPurchases();
            int purchaseCount=purchaseList.size();
            // Unlike doPay, every state-0 purchase is sent for verification, each as its own
            // request.
            if (purchaseCount>0){
                for (int i=0;i<purchaseCount;i++){
                    Purchase purchase=purchaseList.get(i);
                    if (purchase!=null&& (purchase.getPurchaseState()==0)) {
                        //先去校验
                        requestPayVerify(purchase.getOriginalJson(),purchase.getSignature(),purchase.getDeveloperPayload(),purchase);

                    }


                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    public void  onResume(){

    }

    /**
     * The host activity must forward focus changes; on gaining focus a deferred success is
     * delivered once, with the flag cleared before the callback.
     */
    public  void onWindowFocusChanged(boolean hasFocus) {

        Log.d(TAG,"BillMgr.onWindowFocusChanged() hasFocus "+hasFocus);
        mHasFocus=hasFocus;

        if (mHasFocus){
            if (mHasPaySuccEvent){
                mHasPaySuccEvent=false;
                if (mBillingUpdatesListener!=null){
                    Log.d(TAG,"BillMgr.onWindowFocusChanged() delay callback paysucc!");
                    mBillingUpdatesListener.onPurchaseSucc(mLastOrderId,mLastSku,mLastPayload);
                }
            }
        }

    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "BillMgr.receivedBroadcast");
        // Works only from the inventory cached by the last query and does not query again.
        try{
            //先去校验，校验完了消费
            if (mInventory!=null){
                List<Purchase> purchaseList=mInventory.getAllPurchases();
                Log.d(TAG, "BillMgr.receivedBroadcast purchase size = "+purchaseList.size() );
                for (int i=0;i<purchaseList.size();i++){
                    Purchase purchase=purchaseList.get(i);
                    if (purchase!=null&& 0==purchase.getPurchaseState()){

                        requestPayVerify(purchase.getOriginalJson(),purchase.getSignature(),purchase.getDeveloperPayload(),purchase);


                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Re-queries the SKUs cached after setup; results pass through onQueryInventoryFinished, which
     * verifies any pending purchase.
     */
    public void recoverBill(){
        try{
            if (mProductDetailList!=null){
                List<String> skuList=new ArrayList<>();
                for (int i=0;i<mProductDetailList.size();i++){
                    skuList.add(mProductDetailList.get(i).getSku());
                }
                Log.d(TAG, "BillMgr.recoverBill() skusize = "+skuList.size());
                mIabHelper.queryInventoryAsync(true, skuList, null,getInstance());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Posts receiptData and signature as JSON to the stored URL; payLoad is only logged. The
     * server reply's "result" field decides the outcome, and a reply without it throws a
     * JSONException that becomes a failure callback.
     */
    public void requestPayVerify(String receiptData,String signature,String payLoad,final Purchase purchase) {

        Log.d(TAG, "requestPayVerify called receiptData "+receiptData + " signature "+signature +" purchase order id "+purchase.getOrderId() + " product id = "+purchase.getSku()+" payload "+payLoad);
        if (purchase==null){
            return;
        }
        try {
            JSONObject jsonObject=new JSONObject();
            // Returns with no listener callback when no verification URL has been set.
            if (mPayVerifyIpPortPair==null){
                return;
            }
            String url=mPayVerifyIpPortPair.first;
            Log.d(TAG, "requestPayVerify url "+url);
            jsonObject.put("receiptData",receiptData);
            jsonObject.put("signature",signature);
            HttpHelper.getInstance().RequestHttpPost(url,jsonObject, new HttpHelper.HttpCallBack() {
                @Override
                public void onFailed(int errorCode, String errMsg) {

                    Log.d(TAG, "requestPayVerify fail errCode " + errorCode +" errMsg"+errMsg);
                    if (mBillingUpdatesListener != null) {
                        mBillingUpdatesListener.onPurchaseFail("error code :"+errorCode+" errMsg: "+errMsg);
                    }
                }

                @Override
                public void onSuccess(String receiveData) {
                    Log.d(TAG, "requestPayVerify succ " + receiveData);
                    try {
                        if (receiveData != null) {

                            JSONObject jsonObject = new JSONObject(receiveData);
                            int result = jsonObject.getInt("result");
                            switch (result) {
                                case 1:
                                    // Consumption starts before the success callback; its outcome
                                    // is reported separately through onConsumeFinished.
                                    mIabHelper.consumeAsync(purchase, getInstance());
                                    // Without focus the success is stored and delivered later by
                                    // onWindowFocusChanged.
                                    if (mHasFocus){
                                        mHasPaySuccEvent=false;
                                        if (mBillingUpdatesListener !=null){
                                            mBillingUpdatesListener.onPurchaseSucc(purchase.getOrderId(),purchase.getSku(),purchase.getDeveloperPayload());
                                        }
                                    } else {
                                        mHasPaySuccEvent=true;
                                        mLastOrderId=purchase.getOrderId();
                                        mLastSku=purchase.getSku();
                                        mLastPayload=purchase.getDeveloperPayload();


                                    }
                                    break;
                                // Codes 2 and 0 both lead to failure, each with its own localized
                                // message; the purchase is not consumed.
                                case 2:
                                    //invalid pay verify


                                    if (mBillingUpdatesListener != null) {
                                        mBillingUpdatesListener.onPurchaseFail(mActivity.getString(R.string.pay_verify_fail_code2));
                                    }


                                    break;
                                case 0:

                                    if (mBillingUpdatesListener != null) {
                                        mBillingUpdatesListener.onPurchaseFail(mActivity.getString(R.string.pay_verify_fail_code0));
                                    }
                                    break;
                                // Any other code produces no callback and leaves the purchase
                                // unconsumed.
                                default:
                                    break;
                            }
                        } else {
                            if (mBillingUpdatesListener != null) {
                                mBillingUpdatesListener.onPurchaseFail("BillMgr.requestPayVerify data is null ");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mBillingUpdatesListener != null) {
                            mBillingUpdatesListener.onPurchaseFail(e.getMessage());
                        }
                    }


                }
            });
        }catch (Exception e){
            e.printStackTrace();
            if ( mBillingUpdatesListener !=null){
                	mBillingUpdatesListener.onPurchaseFail(e.getMessage());
			}
        }
    }

    /**
     * Callbacks to the game layer; failure messages are either localized strings or raw diagnostic
     * text, and the three success arguments are the purchase's order id, SKU and developer
     * payload.
     */
    public interface BillingUpdatesListener {
        void onBillingSetupFinished(boolean sucess,String message);
        void onPurchaseSucc(String orderID,String productID,String extra);
        void onPurchaseFail(String message);
        void onConsumeFinished(String message);
    }

    /**
     * A null argument is ignored, so an earlier value stays in place.
     */
    public void setPayVerifyIp(Pair<String,Integer> payVerifyIpPortPair) {
        if (payVerifyIpPortPair!=null){
            mPayVerifyIpPortPair=payVerifyIpPortPair;
        }
    }
}
