/*
 * Host side of the accounts: answers a pending Facebook or Google login as the user would, puts
 * the Facebook app or a WhatsApp handler on the device, and starts the sign-in services' memory
 * afresh for a new process (reset).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerLib;
import com.dw.sdk.GooglePlay.GPHelper;
import com.facebook.AccessTokenTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

public class AccountCommands {

	public static void reset() {
		AccessTokenTracker.tracking.clear();
		AppEventsLogger.events.clear();
		AppsFlyerLib.events.clear();
		Host.setStatic(GoogleSignIn.class.getName(), "sAccount", null);
	}

	/** fblogin ok USERID TOKEN | cancel | error MESSAGE: answers the pending Facebook login. */
	public static String fblogin(String[] args) {
		return answer(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE, args, LoginManager.EXTRA_USER_ID,
				LoginManager.EXTRA_TOKEN, null, LoginManager.EXTRA_ERROR);
	}

	/** gplogin ok ID TOKEN EMAIL | cancel | error MESSAGE: answers the pending Google sign-in. */
	public static String gplogin(String[] args) {
		return answer(GoogleSignIn.ACTION_SIGN_IN, GPHelper.RC_SIGN_IN, args, GoogleSignIn.EXTRA_ID, GoogleSignIn.EXTRA_ID_TOKEN,
				GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.EXTRA_ERROR);
	}

	private static String answer(String action, int requestCode, String[] args, String idKey, String tokenKey,
			String emailKey, String errorKey) {
		ShadowActivity.IntentForResult asked;
		do {
			asked = shadowOf(Host.front()).getNextStartedActivityForResult();
		} while (asked != null && !action.equals(asked.intent.getAction()));
		if (asked == null) {
			return "no login pending";
		}
		Intent data = null;
		int code = Activity.RESULT_CANCELED;
		if (args[0].equals("ok")) {
			code = Activity.RESULT_OK;
			data = new Intent().putExtra(idKey, args[1]).putExtra(tokenKey, args[2]);
			if (emailKey != null && args.length > 3) {
				data.putExtra(emailKey, args[3]);
			}
		} else if (args[0].equals("error")) {
			data = new Intent().putExtra(errorKey, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
		}
		Host.result(requestCode, code, data);
		return "login answered: " + args[0];
	}

	/** fbapp: the Facebook app is installed on the device. */
	public static String fbapp(String[] args) {
		PackageInfo info = new PackageInfo();
		info.packageName = ShareDialog.FACEBOOK_PACKAGE;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		return "installed " + info.packageName;
	}

	/** whatsapp: an installed app handles whatsapp:// links. */
	public static String whatsapp(String[] args) throws PackageManager.NameNotFoundException {
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		ComponentName c = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("whatsapp");
		pm.addIntentFilterForActivity(c, f);
		return "whatsapp:// handled by " + c.flattenToShortString();
	}
}
