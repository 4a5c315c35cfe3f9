/*
 * Wraps the Facebook SDK for a game: login and logout, fetching the account id, friend invites,
 * photo sharing, cookie clearing and app-event tracking, with results reported through a
 * caller-supplied FBCallback. getInstance creates the one helper and a shared CallbackManager, and
 * initFB must run next. It stores the callback and activity, registers the login and game-request
 * callbacks on that manager, and builds the event logger, invite dialog and access-token tracker
 * that later methods use. The host activity must forward onActivityResult so the SDK can deliver
 * login and dialog results. A successful login leads to requestFBEmail, whose graph reply is
 * reported via OnBindAccount.
 */
package com.dw.sdk.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONObject;

public class FBHelper {
	
 	public static final String TAG = "FBHelper";
 	private String mFBEmail = "";
    /**
     * Filled from the "id" field of the graph reply in requestFBEmail.
     */
    private String mFBAccountId = "";
	// FB回调接口定义
	public interface FBCallback {
		/**
		 * 登录成功 
		 * @param userid   FB用户Id
		 * @param token    Token
		 * @param payload  扩展信息
		 */
		public void OnLoginSucceeded(String userid, String token, String payload);
		
		/**
		 * 登录失败
		 * @param error    错误信息 
		 */
		public void OnLoginFailed(String error);
		
		/**
		 * 登录取消
		 */
		public void OnLoginCancelled();
		
		
		/**
		 * 登出FB
		 * @param userid   FB用户Id
		 * @param token    Token
		 * @param payload  扩展信息
		 */
		public void OnFBLogout(String userid, String token, String payload);


		/**
		 * 返回账号绑定结果
		 * @param result   0成功，1失败
		 * @param info     FB账号Id或错误信息
		 */
		public void OnBindAccount(int result, String info);
	}

	// 事件id
	private enum FBEventType {
		
		FBE_UNKNOWN,
		
		FBE_STARTUP_COUNT,
		
		FBE_PLATFORM_LOGIN,
		
		FBE_ROLE_LOGIN,
		
		FBE_ROLE_CREATE,
		
		FBE_NEWBIE_GUIDE,
		
		FBE_PAY_BEGIN,
		
		FBE_PAY_SUCC,
		
		FBE_COMPELETE_BATTLE_COUNT,
		
		FBE_CUSTOM

	}

	/**
	 * Shared by every SDK callback below; each call site except loginFB's cached-token branch
	 * checks it for null first.
	 */
	static FBCallback sFBCallback = null;
	/**
	 * Assigned only by the first getInstance call, so an FBHelper built any other way leaves it
	 * null for initFB and onActivityResult.
	 */
	static CallbackManager callbackManager;

	static FBHelper sFBHelper = null;

	AppEventsLogger mFBLogger = null;

	/**
	 * The first call creates both the helper and the callback manager; later calls return the same
	 * helper.
	 */
	public static FBHelper getInstance() {
		if (sFBHelper == null) {
			sFBHelper = new FBHelper();
			callbackManager = CallbackManager.Factory.create();
		}
		return sFBHelper;
	}
	
	
	/**
	 * Logging datcolStartup bumps the persisted launch counter, which reads SharedPreferences
	 * through the activity set by initFB; any exception thrown on the way is printed and
	 * swallowed.
	 */
	public void OnStartup(Activity context)
	{
		try
		{
			trackEvent("datcolStartup", "", "");
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A null context returns at once, even though the context is used only on the pre-Lollipop
	 * path.
	 */
	@SuppressLint("NewApi")
	public void clearCookie(Context ctx)
    {
    	Log.d(TAG, "clearCookie ctx = " + ctx);
    	if(ctx == null) return;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	
    		Log.d(TAG, "clearCookie 111");
            // On Lollipop and later, removal is asynchronous and the callbacks only log the
            // result; flush then persists the cookie store.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
				
				@Override
				public void onReceiveValue(Boolean value) {
					Log.d(TAG, "Cookie removed: "+ value);
				}
			});
            
            CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
				
				@Override
				public void onReceiveValue(Boolean value) {
					Log.d(TAG, "Cookie removed: "+ value);
				}
			});
            CookieManager.getInstance().flush();
    	} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    		Log.d(TAG, "clearCookie 222");
    		// Before Lollipop, cookie changes go through CookieSyncManager, so the sync manager is
    		// created and started around the removal and then synced.
    		CookieSyncManager.createInstance(ctx);
	        CookieSyncManager.getInstance().startSync();
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        cookieManager.removeSessionCookie();
	        CookieSyncManager.getInstance().stopSync();
	        CookieSyncManager.getInstance().sync();
	    }
    }
	
	/**
	 * Clears the SDK's current token locally; if the tracker is running, this change to null
	 * reports OnFBLogout with the old token.
	 */
	public void deleteAccToken()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * Must be called once, after getInstance and before login, invites or event tracking, because
	 * it sets the callback, activity, logger, dialog and tracker that those methods read.
	 */
	public void initFB(FBCallback callback,Activity ctx) {
		sFBCallback = callback;
		mContext = ctx;
		FacebookSdk.sdkInitialize(ctx);
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "login fb callback onsuccess");

						// A missing callback, result or token ends the success path silently, with
						// no login report.
						if (sFBCallback == null || loginResult == null
								|| loginResult.getAccessToken() == null)
							return;

						AccessToken token = loginResult.getAccessToken();

						sFBCallback.OnLoginSucceeded(token.getUserId(),
								token.getToken(), "");
						
						// After login is reported, the account id is fetched and sent separately
						// via OnBindAccount.
						requestFBEmail();
						
						// The tracker is created further down in initFB, so it exists by the time
						// the SDK delivers a login result.
						if(mAccTokenTracker != null)
						{
							mAccTokenTracker.startTracking();
						}
						
						
					}  

					@Override
					public void onCancel() {
						Log.d(TAG, "login fb callback onCancel");
						if (sFBCallback != null)
							sFBCallback.OnLoginCancelled();
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d(TAG, "login fb callback onError");
						if (sFBCallback != null)
							sFBCallback.OnLoginFailed(exception.toString());
					}
				});

		// Activates app-event logging for the application before the logger used by trackEvent is
		// created.
		AppEventsLogger.activateApp(ctx.getApplication(), ctx
				.getApplication().getPackageName());
		mFBLogger = AppEventsLogger.newLogger(ctx);

		// The dialog's results arrive through the shared callback manager, so they also depend on
		// onActivityResult being forwarded.
		mGameReqDialog = new GameRequestDialog(ctx);

		mGameReqDialog.registerCallback(callbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						
						result.getRequestId();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
					}
				});

		mAccTokenTracker = new AccessTokenTracker() {

			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken, AccessToken currentAccessToken) {
				Log.d(TAG, "onCurrentAccessTokenChanged oldAccessToken = "
						+ oldAccessToken + " currentAccessToken"
						+ currentAccessToken);

				// Only a change from a non-null token to none counts as a logout; token refreshes
				// and first logins are ignored here.
				if (currentAccessToken == null && sFBCallback != null&&oldAccessToken!=null)
					sFBCallback.OnFBLogout(oldAccessToken.getUserId(),
							oldAccessToken.getToken(), "");

			}
			
			

		};

	}

	AccessTokenTracker mAccTokenTracker;

	Activity mContext;

	GameRequestDialog mGameReqDialog;

	/**
	 * Relies on initFB having created the dialog; title and msg go into the request unchanged.
	 */
	public void inviteFriends(final String title, final String msg) {
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(msg).setTitle(title).build();

		mGameReqDialog.show(content);
	}

	/**
	 * Without a current token, the SDK login flow starts and its result arrives through the
	 * callback registered in initFB. With a cached token, success is reported at once without any
	 * SDK round trip, which relies on initFB having set the callback.
	 */
	public void loginFB(Activity ctx) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			Log.d(TAG, "loginFB 111");
			LoginManager.getInstance().logInWithPublishPermissions(ctx,
					Arrays.asList("publish_actions"));
		} else {
			Log.d(TAG, "loginFB 222");
			sFBCallback.OnLoginSucceeded(token.getUserId(), token.getToken(),
					"");
			
			requestFBEmail();
			
		}
	}

	/**
	 * The SDK clears the current token, which the tracker can turn into an OnFBLogout report.
	 */
	public void logoutFB() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Must be forwarded from the host activity; otherwise login and game-request results never
	 * reach the registered callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		if (mAccTokenTracker != null) {
			mAccTokenTracker.stopTracking();
		}
	}
	
	
	/**
	 * Does nothing when there is no current token. The request asks for id, name and email but
	 * only id is read. Success reports result 0 with the id; any exception, such as a reply with
	 * no user object, reports result 1 with the exception message.
	 */
	public void requestFBEmail()
    {
    	
    	if(AccessToken.getCurrentAccessToken() != null)
    	{
    		GraphRequest request=GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
        		
        			@Override
        			public void onCompleted(JSONObject user, GraphResponse response) {
        				 try
        	                { 
        	                    Log.d(TAG,"user = "+user.toString());

        	                    mFBAccountId = user.getString("id");
        	                    if(sFBCallback != null)
                                    sFBCallback.OnBindAccount(0,mFBAccountId);
        	                   
        	                }
        	                catch (Exception e)
        	                { 
        	                    e.printStackTrace();
        	                    if(sFBCallback != null)
                                    sFBCallback.OnBindAccount(1,e.getMessage());
        	                }
        			}
        		});
        		Bundle parameters = new Bundle();
        		parameters.putString("fields", "id,name,email");
        		request.setParameters(parameters);
        		request.executeAsync();
    	}
    }
	
	/**
	 * The shared image comes from a bundled drawable; any exception during decoding or showing is
	 * printed and swallowed.
	 */
	public void share(Activity ctx)
	{
		if(ctx == null) return ;
		
		try
		{
			Bitmap image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fb_share_img);
			SharePhoto photo = new SharePhoto.Builder()
		    .setBitmap(image)
		    .build();
			SharePhotoContent content = new SharePhotoContent.Builder()
		    .addPhoto(photo)
		    .build();
			ShareDialog shareDialog = new ShareDialog(ctx);
			// When the share dialog cannot show photo content, the user gets a toast instead.
			if(ShareDialog.canShow(SharePhotoContent.class))
			{
				shareDialog.show(content,ShareDialog.Mode.AUTOMATIC);
			}else
			{
				Toast.makeText(ctx, "please install facebook app",Toast.LENGTH_LONG).show();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * eventVal holds comma separated fields, e.g. "100,Gems,p1,r1,5,s1,USD" gives 7 fields for
	 * datcolPaySucc. With too few fields, the event is still logged with an empty bundle; a name
	 * that matches no event is not logged.
	 */
	public void trackEvent(String eventName, String eventVal, String roleName) {
		// A null name or value logs nothing; a null roleName is simply stored as a null string.
		if (eventName == null || eventVal == null)
			return;

		FBEventType eventType = FBEventType.FBE_UNKNOWN;
		
		String fbEventName = "";

		Bundle bundle = new Bundle();

		// Fields are positional. For example, "100,Gems" gives two fields, while an empty string
		// still gives one empty field, so platformLogin with "" logs accountid as "".
		String[] eventFields = eventVal.split(",");

		if (eventName.equalsIgnoreCase("platformLogin")) {
			// 平台登陆
			eventType = FBEventType.FBE_PLATFORM_LOGIN;
			fbEventName = "fb_platform_login";

			if (eventFields.length >= 1 && eventFields.length >= 1) {
				bundle.putString("accountid", eventFields[0]);
			}

		} else if (eventName.equalsIgnoreCase("startupCount")) {
			// 游戏启动次数

			eventType = FBEventType.FBE_STARTUP_COUNT;
			fbEventName = "fb_startup_count";

			if (eventFields.length >= 1) {
				bundle.putString("startup", eventFields[0]);
			}

		} else if (eventName.equalsIgnoreCase("datcolLogin")) {
			// 角色登陆
			eventType = FBEventType.FBE_ROLE_LOGIN;
			fbEventName = "fb_role_login";

			// Each branch fills its bundle only when enough fields are present; with fewer fields,
			// the event is still logged with an empty bundle.
			if (eventFields.length >= 3) {
				bundle.putString("roleId", eventFields[0]);
				bundle.putString("serverName", eventFields[1]);
				bundle.putString("rolelevel", eventFields[2]);
				bundle.putString("roleName", roleName);
			}

		} else if (eventName.equalsIgnoreCase("datcolCreateRole")) {
			// 角色创建

			eventType = FBEventType.FBE_ROLE_CREATE;
			fbEventName = "fb_role_create";

			if (eventFields.length >= 3) {
				bundle.putString("serverId", eventFields[0]);
				bundle.putString("serverName", eventFields[1]);
				bundle.putString("roleId", eventFields[2]);
				bundle.putString("roleName", roleName);
			}
		} else if (eventName.equalsIgnoreCase("datcolNewbieGuide")) {
			// 新手引导

			eventType = FBEventType.FBE_NEWBIE_GUIDE;
			fbEventName = "fb_newbie_guide";

			if (eventFields.length >= 2) {
				bundle.putString("roleId", eventFields[0]);
				bundle.putString("guideStep", eventFields[1]);
			}

		} else if (eventName.equalsIgnoreCase("datcolPay")) {
			// 发起内购

			eventType = FBEventType.FBE_PAY_BEGIN;
			fbEventName = "fb_purchase_start";

			if (eventFields.length >= 6) {
				bundle.putString("amount", eventFields[0]);
				bundle.putString("productName", eventFields[1]);
				bundle.putString("productId", eventFields[2]);
				bundle.putString("roleId", eventFields[3]);
				bundle.putString("roleLevel", eventFields[4]);
				bundle.putString("serverId", eventFields[5]);
				bundle.putString("roleName", roleName);
			}

		} else if (eventName.equalsIgnoreCase("datcolPaySucc")) {
			// 内购成功

			eventType = FBEventType.FBE_PAY_SUCC;
			fbEventName = "fb_purchase_succ";

			// 第7项为货币代码
			if (eventFields.length >= 7) {
				bundle.putString("roleName", roleName);
				bundle.putString("amount", eventFields[0]);
				bundle.putString("productName", eventFields[1]);
				bundle.putString("productId", eventFields[2]);
				bundle.putString("roleId", eventFields[3]);
				bundle.putString("roleLevel", eventFields[4]);
				bundle.putString("serverId", eventFields[5]);
				bundle.putString("currency", eventFields[6]);

				// The amount is parsed through a double, so "100" becomes 100.0. A non-numeric
				// amount or an unknown currency code throws to the caller before either event is
				// logged.
				BigDecimal price = BigDecimal.valueOf(Double
						.parseDouble(eventFields[0]));
				Log.d(TAG, "FBHelper.trackEvent() logPurchase price = " + price + " Currency "
						+ eventFields[6]);
				
				// The purchase is logged as a standard purchase before the named event below, so a
				// successful call records both.
				mFBLogger.logPurchase(price, Currency
						.getInstance(eventFields[6]));
			}

		} else if (eventName.contains("datcolCompleteBattleCount")) {
			// 已完成的主线剧情战斗个数
			eventType = FBEventType.FBE_COMPELETE_BATTLE_COUNT;

			if (eventName.equalsIgnoreCase("datcolCompleteBattleCount")) {
				fbEventName = "fb_complete_battle_count";
			} else if (eventName.equalsIgnoreCase("datcolCompleteBattleCount1")) {
				fbEventName = "fb_complete_battle_count1";
			} else if (eventName.equalsIgnoreCase("datcolCompleteBattleCount2")) {
				fbEventName = "fb_complete_battle_count2";
			} else if (eventName.equalsIgnoreCase("datcolCompleteBattleCount3")) {
				fbEventName = "fb_complete_battle_count3";
			} else if (eventName.equalsIgnoreCase("datcolCompleteBattleCount4")) {
				fbEventName = "fb_complete_battle_count4";
			} else if (eventName
					.equalsIgnoreCase("datcolCompleteBattleCountUnknown")) {
				fbEventName = "fb_complete_battle_count_unknown";
			} else {
				fbEventName = "fb_complete_battle_count_unknown";
			}

			if (eventFields.length >= 1) {
				bundle.putString("roleName", roleName);
				bundle.putString("batcnt", eventFields[0]);
			}

		} else if (eventName.equalsIgnoreCase("datcolCustom")) {
			// 属性
			eventType = FBEventType.FBE_CUSTOM;
			fbEventName = "fb_customer_segment";

			// The whole raw value is sent as one parameter, without splitting.
			bundle.putString("params", eventVal);

		} else if (eventName.equalsIgnoreCase("datcolStartup")) {
			// 启动次数
			eventType = FBEventType.FBE_STARTUP_COUNT;
			fbEventName = "fb_startup";

			//上报startupcount
			SharedPreferences sp = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
			int cnt = sp.getInt("fff2_startup_count", 0);
			cnt ++;
			bundle.putInt("cnt", cnt);

			SharedPreferences.Editor et = sp.edit();
			et.putInt("fff2_startup_count", cnt);
			et.commit();
			
			Log.d(TAG, "OnStartup cnt = " + cnt);
			
		}

		// Nothing is sent before initFB creates the logger or when no branch recognized the name.
		if (mFBLogger != null && eventType != FBEventType.FBE_UNKNOWN)
			mFBLogger.logEvent(fbEventName, bundle);
	}

}
