package com.talletra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.dw.Unity.MGActivity;
import com.dw.permission.xPermission;
import com.facebook.appevents.AppEventsLogger;

import host.AccountCommands;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Clearing after initSdk keeps its startup messages out of the first cb check.
	 */
	private static MGActivity init() {
		MGActivity a = Host.start();
		SdkWrapper.initSdk();
		Host.idle();
		Host.clearMessages();
		return a;
	}

	/**
	 * Varargs gives a short way to build the String[] the command helpers take.
	 */
	private static String[] array(String... s) {
		return s;
	}

	/** The messages sent to Unity since the last check are exactly these. */
	private static void cb(String... m) {
		// Wraps each expected payload in place, changing the caller's array; the list comparison
		// needs the same count and order, so cb() with no arguments asserts that nothing was sent.
		for (int i = 0; i < m.length; i++) {
			m[i] = "NativeHelper.SdkCallback(" + m[i] + ")";
		}
		assertEquals(Arrays.asList(m), Host.messages());
		Host.clearMessages();
	}

	/**
	 * back counts from the newest event: 0 is the last one, 1 the one before it.
	 */
	private static String last(List<String> events, int back) {
		return events.get(events.size() - 1 - back);
	}

	@Test
	public void facebookLogin() {
		init();
		SdkWrapper.loginSdk();
		Host.idle();
		AccountCommands.fblogin(array("cancel"));
		// A cancelled Facebook login sends no callback at all.
		cb();
		SdkWrapper.loginSdk();
		Host.idle();
		AccountCommands.fblogin(array("error", "net", "down"));
		// The error words are joined with a space into the message field, with id and token left
		// empty.
		cb("login_cb;1;net down,,");
		SdkWrapper.loginSdk();
		Host.idle();
		AccountCommands.fblogin(array("ok", "u1", "t1"));
		// The success payload is id,token,email; this login gives no email, so the last field is
		// empty.
		cb("login_cb;0;u1,t1,");
		// with a current token: success at once, no login asked
		SdkWrapper.loginSdk();
		Host.idle();
		cb("login_cb;0;u1,t1,");
		// fblogin's reply shows the cached-token path never started a login.
		assertEquals("no login pending", AccountCommands.fblogin(array("cancel")));
	}

	@Test
	public void googleLogin() {
		init();
		SdkWrapper.loginSecSdk();
		Host.idle();
		AccountCommands.gplogin(array("cancel"));
		// Unlike Facebook, a cancelled Google sign-in is reported as a failure with code 12501 and
		// its text.
		cb("login_cb;1;12501: sign-in cancelled,,");
		SdkWrapper.loginSecSdk();
		Host.idle();
		AccountCommands.gplogin(array("ok", "g1", "gt", "me@x.org"));
		cb("login_cb;0;g1,gt,me@x.org");
		SdkWrapper.loginSecSdk();
		Host.idle();
		cb("login_cb;0;g1,gt,me@x.org");
		assertEquals("no login pending", AccountCommands.gplogin(array("cancel")));
	}

	@Test
	public void bindAccounts() {
		init();
		SdkWrapper.loginSdk();
		Host.idle();
		AccountCommands.fblogin(array("ok", "u1", "t1"));
		Host.clearMessages();
		// Binding runs a new Facebook login while u1 is still logged in.
		SdkWrapper.bindAccount();
		Host.idle();
		AccountCommands.fblogin(array("ok", "u2", "t2"));
		// the old token is gone (the tracker says so), the new account is bound
		cb("logout_cb;0;u1,t1,", "bind_account_cb;0;u2");
		SdkWrapper.bindSecAccount();
		Host.idle();
		AccountCommands.gplogin(array("error", "denied"));
		// The failed Google bind first logs out the current Facebook account u2, then reports the
		// failure twice, as login_cb and as bind_account_cb.
		cb("logout_cb;0;u2,t2,", "login_cb;1;denied,,", "bind_account_cb;1;denied");
		SdkWrapper.bindSecAccount();
		Host.idle();
		AccountCommands.gplogin(array("ok", "g2", "gt2", "e"));
		// No logout_cb this time, since u2 was already logged out by the failed bind.
		cb("bind_account_cb;0;g2");
		// a plain login again reports login_cb only
		SdkWrapper.loginSecSdk();
		Host.idle();
		cb("login_cb;0;g2,gt2,e");
	}

	@Test
	public void logout() {
		init();
		SdkWrapper.loginSdk();
		Host.idle();
		AccountCommands.fblogin(array("ok", "u1", "t1"));
		SdkWrapper.loginSecSdk();
		Host.idle();
		AccountCommands.gplogin(array("ok", "g1", "gt", "e"));
		Host.clearMessages();
		SdkWrapper.logoutSdk();
		Host.idle();
		// Logout reports each logged-in account, Facebook first, then Google; the Google payload
		// leaves out the email it had at login.
		cb("logout_cb;0;u1,t1,", "logout_cb;0;g1,gt,");
		// logged out: nothing more to report, and a login asks again
		SdkWrapper.logoutSdk();
		SdkWrapper.loginSdk();
		SdkWrapper.loginSecSdk();
		Host.idle();
		cb();
		// These replies show both logins are pending again after logout.
		assertEquals("login answered: cancel", AccountCommands.gplogin(array("cancel")));
		assertEquals("login answered: cancel", AccountCommands.fblogin(array("cancel")));
	}

	@Test
	public void trackEvents() {
		init();
		// fb_startup counts app starts: 1 after init, 2 after the second Host.start at the end.
		assertEquals("fb_startup {cnt=1}", last(AppEventsLogger.events, 0));
		// The second argument is price, product name, product id, role id, role level, server id
		// and currency, comma-separated; the third is the role name. One call makes an AppsFlyer
		// af_purchase_succ plus a Facebook purchase and fb_purchase_succ.
		SdkWrapper.trackEvent("datcolPaySucc", "4.99,Gems,p1,r1,5,s1,USD", "Bob");
		assertEquals("af_purchase_succ {af_currency=USD, af_revenue=4.99, productId=p1, productName=Gems, "
				+ "roleId=r1, roleLevel=5, roleName=Bob, serverId=s1}", last(AppsFlyerLib.events, 0));
		assertEquals("purchase {amount=4.99, currency=USD}", last(AppEventsLogger.events, 1));
		assertEquals("fb_purchase_succ {amount=4.99, currency=USD, productId=p1, productName=Gems, roleId=r1, "
				+ "roleLevel=5, roleName=Bob, serverId=s1}", last(AppEventsLogger.events, 0));
		// empty trailing fields are dropped: too few, the events go with no values
		SdkWrapper.trackEvent("datcolPaySucc", "4.99,Gems,p1,,,,", "Bob");
		// "4.99,Gems,p1,,,," splits to three fields once the trailing empties are dropped, too few
		// to fill the values, so both maps are empty.
		assertEquals("af_purchase_succ {}", last(AppsFlyerLib.events, 0));
		assertEquals("fb_purchase_succ {}", last(AppEventsLogger.events, 0));
		// "uid,google" becomes accountId and roleName for AppsFlyer but only a lower-case
		// accountid for Facebook.
		SdkWrapper.submitData("platformLogin", "uid,google");
		Host.idle();
		assertEquals("af_platform_login {accountId=uid, roleName=google}", last(AppsFlyerLib.events, 0));
		assertEquals("fb_platform_login {accountid=uid}", last(AppEventsLogger.events, 0));
		Host.start();
		assertEquals("fb_startup {cnt=2}", last(AppEventsLogger.events, 0));
	}

	@Test
	public void sharing() throws Exception {
		MGActivity act = init();
		SdkWrapper.share("url", "name", "text", "img");
		Host.idle();
		// Without the Facebook app, sharing only shows a toast; after fbapp marks it present, a
		// dialog appears whose first child shows the fb_share_img resource.
		assertEquals("please install facebook app", ShadowToast.getTextOfLatestToast());
		AccountCommands.fbapp(null);
		SdkWrapper.share("url", "name", "text", "img");
		Host.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ImageView photo = (ImageView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
		assertEquals(R.drawable.fb_share_img,
				shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromResId());
		SdkWrapper.InviteFriends("Join", "Play with me");
		Host.idle();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Join", shadowOf(d).getTitle().toString());
		assertEquals("Play with me", shadowOf(d).getMessage().toString());
		// the game calls from its own thread, which has no Looper
		Thread game = new Thread(() -> SdkWrapper.share_whatsapp("hi"));
		game.start();
		game.join();
		Host.idle();
		assertEquals("Your device doesn't support Whatsapp!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());
		AccountCommands.whatsapp(null);
		SdkWrapper.share_whatsapp("hi");
		assertEquals("whatsapp://send?text=hi", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void checkPermission() {
		MGActivity act = init();
		// The word picks a permission group; STORAGE asks for the whole group with request code 1.
		SdkWrapper.checkPermission("STORAGE");
		ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
		assertArrayEquals(xPermission.Group.STORAGE, r.requestedPermissions);
		assertEquals(1, r.requestCode);
		// granted ones are not asked for again; other words ask for nothing
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		SdkWrapper.checkPermission("CONTACTS");
		r = shadowOf(act).getLastRequestedPermission();
		// READ_CONTACTS is already granted, so only the other two contacts permissions are asked
		// for.
		assertArrayEquals(array(Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS), r.requestedPermissions);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
		SdkWrapper.checkPermission("CAMERA");
		SdkWrapper.checkPermission("storage");
		// A fully granted group and the lower-case "storage" both ask for nothing, so the last
		// request object is unchanged.
		assertSame(r, shadowOf(act).getLastRequestedPermission());
	}
}
