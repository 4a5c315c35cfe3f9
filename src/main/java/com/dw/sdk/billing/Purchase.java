/*
 * Parses one purchase's JSON into fields with optString and optInt, so a missing key gives an
 * empty string or 0 instead of an error. It keeps the raw JSON and the signature for whoever
 * verifies them. Only malformed JSON makes the constructor throw.
 */
package com.dw.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its JSON purchase data and the
 * signature of that data.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is read from token or, if that is absent, from purchaseToken; with neither it
        // is empty.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
