/*
 * Host side: stands in for the device's Play Store billing service (com.android.vending). It
 * knows the products and the purchases the device owns, but it answers unpaid: it never hands
 * out a buy intent, so no new purchase is granted. install() makes it reachable through the
 * intent that IabHelper binds with, and installs the Play Store package, as the device would.
 * Console commands: sku, owned, nobilling (then "restart" or "native" starts afresh without it),
 * purchases (the updated broadcast).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingCommands {

	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	/** The service of the device that the next start finds; null: the device has none. */
	public static Service device = "none".equals(System.getProperty("host.billing")) ? null : new Service();

	public static void install(Application app) {
		if (device == null) {
			shadowOf(app).declareActionUnbindable(ACTION);
		} else {
			PackageInfo store = new PackageInfo();
			store.packageName = "com.android.vending";
			shadowOf(app.getPackageManager()).installPackage(store);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), device);
		}
	}

	/** sku ID PRICE CURRENCY: the store sells that product, e.g. sku gem_01 $6.99 USD. */
	public static String sku(String[] args) throws JSONException {
		device.addSku(args[0], args[1], args[2]);
		return "sku " + args[0];
	}

	/** owned SKU ORDERID [PAYLOAD]: the device owns an unconsumed purchase of SKU. */
	public static String owned(String[] args) throws JSONException {
		return device.own(args[0], args[1], args.length > 2 ? args[2] : "", "sig-" + args[1]);
	}

	/** nobilling: the device of the next start ("restart" or "native") has no billing service. */
	public static String nobilling(String[] args) {
		device = null;
		return "no billing service from the next start";
	}

	/** purchases: the Play Store's purchases-updated broadcast. */
	public static String purchases(String[] args) {
		Host.app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		Host.idle();
		return "sent";
	}

	public static class Service extends IInAppBillingService.Stub {
		final Map<String, String> skus = new LinkedHashMap<String, String>();
		/** purchase token → {purchase data, signature} */
		final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

		public synchronized void addSku(String id, String price, String currency) throws JSONException {
			skus.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
					.put("price_currency_code", currency).toString());
		}

		/** Adds an owned, unconsumed purchase and returns its purchase data. */
		public synchronized String own(String sku, String orderId, String payload, String signature) throws JSONException {
			String token = "token-" + orderId;
			String data = new JSONObject().put("orderId", orderId).put("packageName", "com.talletra").put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", token).toString();
			owned.put(token, new String[] { data, signature });
			return data;
		}

		public synchronized boolean owns(String orderId) {
			return owned.containsKey("token-" + orderId);
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> list = new ArrayList<String>();
			for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (skus.containsKey(id)) {
					list.add(skus.get(id));
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("DETAILS_LIST", list);
			return b;
		}

		/** Unpaid: the store grants nothing (ERROR, no buy intent). */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 6);
			return b;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
			for (String[] p : owned.values()) {
				try {
					items.add(new JSONObject(p[0]).getString("productId"));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				data.add(p[0]);
				sigs.add(p[1]);
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
			return b;
		}

		/** 8: ITEM_NOT_OWNED */
		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
