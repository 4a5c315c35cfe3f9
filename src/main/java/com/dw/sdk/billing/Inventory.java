package com.dw.sdk.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the owned purchases and the details of the queried products,
 * each in the order the billing service listed them.
 */
public class Inventory {
    Map<String,SkuDetails> mSkuMap = new LinkedHashMap<>();
    Map<String,Purchase> mPurchaseMap = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<>(mSkuMap.values()); }
    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }
    List<String> getAllOwnedSkus() { return new ArrayList<>(mPurchaseMap.keySet()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
