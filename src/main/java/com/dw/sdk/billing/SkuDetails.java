/*
 * Parses a product's JSON from the billing service and keeps the raw text for toString; missing
 * keys read as empty strings.
 */
package com.dw.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them (id, formatted price, currency).
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mPriceCurrencyCode;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        // price is the store's formatted display string, not a number.
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
