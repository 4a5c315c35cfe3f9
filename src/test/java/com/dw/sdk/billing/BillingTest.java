/*
 * Robolectric tests of the Google Play in-app billing flow behind SdkWrapper.pay and recoverBill.
 * BillingCommands.device is the billing service the app talks to, and Paid adds a buy screen that
 * grants the purchase. A local HttpServer at /verify records every verification body and replies
 * with the JSON held in answer. The tests assert init_cb and pay_cb messages, whether the store
 * still owns a purchase (it is consumed only after verification passes), and the AppsFlyer revenue
 * event.
 */
package com.dw.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;
import com.talletra.SdkWrapper;

import host.BillingCommands;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The first six fields match PAYLOAD's price, productName, productId, roleId, roleLevel and
     * serverId, while the role name is passed to pay separately.
     */
    static final String PAY = "6.99,Gems,gem_01,42,10,1,S1,1,cb,0,0";
    /**
     * Every failed pay_cb starts with this text, and the reason follows it.
     */
    static final String FAIL = "pay_cb;1;,0.00,0,";
    /**
     * The developer payload of a purchase that is already owned, matching PAY with the role name
     * Hero.
     */
    static final String PAYLOAD = "{\"price\":\"6.99\",\"currencyCode\":\"USD\",\"productName\":\"Gems\",\"productId\":\"gem_01\","
            + "\"roleId\":\"42\",\"roleLevel\":\"10\",\"serverId\":\"1\",\"roleName\":\"Hero\"}";

    /** Test only: the store grants the purchase; buy() is its screen answering. */
    static class Paid extends BillingCommands.Service {
        String sku, payload;

        @Override
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle b = new Bundle();
            // PendingIntent.getActivity needs an explicit mutability flag when an app targets
            // Android 12 or later.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(Host.app(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        void buy(String orderId) throws Exception {
            // Records the purchase as owned by the store, signed "sig-" plus the order id, so the
            // verify body can be checked for that signature later.
            String data = own(sku, orderId, payload, "sig-" + orderId);
            // Delivers the buy screen's answer under request code 10001, the same code the cancel
            // case uses.
            Host.result(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig-" + orderId));
        }
    }

    HttpServer server;
    /**
     * Marked volatile because the test thread writes it and the server's handler thread reads it.
     */
    volatile String answer = "{\"result\":1}";
    /**
     * A copy-on-write list, because the handler thread adds entries while the test reads them.
     */
    final List<String> bodies = new CopyOnWriteArrayList<>();
    Paid store = new Paid();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/verify", ex -> {
            // Using \A as the delimiter makes next() return the whole request body as a single
            // token.
            bodies.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] b = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        // The store prices gem_01 at ₺4,99 in TRY, and the revenue event must read this as 4.99
        // TRY rather than PAY's 6.99.
        store.addSku("gem_01", "₺4,99", "TRY");
        BillingCommands.device = store;
        // Clearing the static map keeps an earlier test's verify address from carrying over into
        // this one.
        Host.setStatic("com.talletra.SdkWrapperBase", "sIpPortMap", null);
        AppsFlyerLib.events.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void start(boolean verifyAddress) {
        Host.start();
        if (verifyAddress) {
            verifyAt();
        }
        settle();
    }

    void verifyAt() {
        SdkWrapper.setIpPort(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/verify", server.getAddress().getPort());
    }

    /** Lets the helper's operation and any verification finish. */
    void settle() {
        // Waits until no helper exists or it has no async operation running, then waits 300 ms
        // more for any verification request and its callback.
        assertTrue(Host.waitFor(() -> BillMgr.getInstance().mIabHelper == null || !BillMgr.getInstance().mIabHelper.mAsyncInProgress, 5000));
        Host.waitFor(() -> false, 300);
    }

    void await(String text) {
        assertTrue(text + " in " + Host.messages(), Host.waitFor(() -> Host.sent(text), 5000));
        settle();
    }

    static String string(int id) {
        return Host.app().getString(id);
    }

    @Test
    public void startReportsBillingSetup() {
        start(false);
        assertTrue(Host.messages().toString(), Host.sent("init_cb;0;succ"));
        BillingCommands.device = null;
        start(false);
        // With no billing service, setup fails with response 3, and a later pay fails with the
        // still-initialising message.
        assertTrue(Host.messages().toString(), Host.sent("init_cb;1;Billing service unavailable on device. (response: 3)"));
        SdkWrapper.pay(PAY, "Hero");
        await(FAIL + string(R.string.initing_google_play_service));
        // the payload's numbers keep their form whatever the device's language
        for (String lang : new String[] { "de-DE", "ar" }) {
            Locale.setDefault(Locale.forLanguageTag(lang));
            Host.clearMessages();
            SdkWrapper.pay(PAY, "Hero");
            await(FAIL + string(R.string.initing_google_play_service));
        }
    }

    @Test
    public void unpaidStoreRefusesPurchase() throws Exception {
        BillingCommands.device = new BillingCommands.Service();
        BillingCommands.device.addSku("gem_01", "$6.99", "USD");
        start(true);
        SdkWrapper.pay(PAY, "Hero");
        // A second pay made while the first is still refreshing inventory fails at once, because
        // the helper allows only one async operation at a time.
        SdkWrapper.pay(PAY, "Hero");
        assertTrue(Host.sent(FAIL + "BillMgr.doPay() error code :Can't start async operation (refresh inventory)"));
        // The plain Service grants nothing, so the first pay ends with response 6.
        await(FAIL + "Failed to query inventory: IabResult: Unable to buy item (response: 6)");
        SdkWrapper.pay(PAY.replace("gem_01", "gem_02"), "Hero");
        // An SKU the store does not list fails before any purchase, and no verification request
        // was made anywhere in this test.
        await(FAIL + "BillMgr.doPay() 2 error no sku id found in google play console as gem_02");
        assertTrue(bodies.isEmpty());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndTracked() throws Exception {
        start(true);
        SdkWrapper.pay(PAY, "Hero");
        assertTrue(Host.waitFor(() -> store.sku != null, 5000));
        // Cancelling the buy screen ends the pay with response -1005.
        Host.result(10001, Activity.RESULT_CANCELED, null);
        await(FAIL + "Failed to query inventory: IabResult: User canceled. (response: -1005)");
        store.sku = null;
        SdkWrapper.pay(PAY, "Hero");
        assertTrue(Host.waitFor(() -> store.sku != null, 5000));
        store.buy("GPA.1");
        await("pay_cb;0;GPA.1,0.00,0,");
        // A purchase that passed verification is consumed, so the store no longer owns it.
        assertFalse(store.owns("GPA.1"));
        assertTrue(bodies.get(0), bodies.get(0).contains("\"signature\":\"sig-GPA.1\"") && bodies.get(0).contains("GPA.1"));
        assertTrue(AppsFlyerLib.events.toString(), AppsFlyerLib.events.toString().contains("af_currency=TRY, af_revenue=4.99"));
    }

    @Test
    public void pendingPurchaseIsVerifiedAtPay() throws Exception {
        store.own("gem_01", "GPA.1", PAYLOAD, "sig");
        start(true);
        answer = "{\"result\":2}";
        SdkWrapper.pay(PAY, "Hero");
        // An owned purchase is verified before any new buy, so each failure here opens no buy
        // screen (sku stays null) and the purchase stays owned. Results 2 and 0 map to their own
        // strings, and an unreachable server gives -1.
        await(FAIL + string(R.string.pay_verify_fail_code2));
        answer = "{\"result\":0}";
        SdkWrapper.pay(PAY, "Hero");
        await(FAIL + string(R.string.pay_verify_fail_code0));
        server.stop(0);
        SdkWrapper.pay(PAY, "Hero");
        await(FAIL + "error code :-1");
        assertTrue(store.owns("GPA.1"));
        assertNull(store.sku);
        // the verify address never set: no answer, the purchase stays
        Host.setStatic("com.talletra.SdkWrapperBase", "sIpPortMap", null);
        start(false);
        SdkWrapper.pay(PAY, "Hero");
        settle();
        // Without a verify address no verification is attempted: there is no pay_cb and the
        // purchase stays owned.
        assertFalse(Host.messages().toString(), Host.sent("pay_cb"));
        assertTrue(store.owns("GPA.1"));
    }

    @Test
    public void successWithoutFocusIsHeldUntilFocus() throws Exception {
        store.own("gem_01", "GPA.1", PAYLOAD, "sig");
        start(true);
        // While the window has no focus, the purchase is verified and consumed, but pay_cb is held
        // back. Regaining focus sends it as the last message.
        Host.frontController().windowFocusChanged(false);
        SdkWrapper.pay(PAY, "Hero");
        assertTrue(Host.waitFor(() -> !store.owns("GPA.1"), 5000));
        settle();
        assertFalse(Host.sent("pay_cb"));
        Host.frontController().windowFocusChanged(true);
        List<String> m = Host.messages();
        assertEquals("NativeHelper.SdkCallback(pay_cb;0;GPA.1,0.00,0,)", m.get(m.size() - 1));
    }

    @Test
    public void recoverBillAndBroadcastVerifyPending() throws Exception {
        store.own("gem_01", "GPA.1", PAYLOAD, "sig");
        start(false);
        verifyAt();
        answer = "{\"result\":2}";
        SdkWrapper.recoverBill("");
        await(FAIL + string(R.string.pay_verify_fail_code2));
        answer = "{\"result\":1}";
        // The PURCHASES_UPDATED broadcast triggers a new verification, making two bodies in total,
        // one per attempt.
        Host.app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await("pay_cb;0;GPA.1,0.00,0,");
        assertFalse(store.owns("GPA.1"));
        assertEquals(2, bodies.size());
    }
}
