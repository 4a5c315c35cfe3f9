package com.dw.sdk.billing;

/**
 * Simple provider that exposes methods to query if premium upgrade and subscriptions
 * have been purchased or not.
 *
 */

public interface BillingProvider {
    boolean isPremiumPurchased();
    boolean isGoldMonthlySubscribed();
    boolean isTankFull();
    boolean isGoldYearlySubscribed();
    /**
     * Returns the BillMgr that runs purchases and their server verification.
     */
    BillMgr getBillingManager();
}
