/*
 * Forwards game analytics events to the AppsFlyer SDK. init must run first: it starts the SDK with
 * a listener that only logs attribution results, and it stores the application context in sCtx,
 * which trackEvent later passes to every send. trackEvent splits a comma-separated params string
 * and picks an AppsFlyer event name from the game event name. It then fills a key-value map from
 * the fields by position and sends it.
 */
package com.dw.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerHelper{ 
	private static final String TAG = "AppsflyerHelper";
	private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Stays null until init runs, and trackEvent reads it without a check, so an event sent before
     * init is passed a null context.
     */
    static Context sCtx = null;
    /**
     * Every callback only writes to the debug log, and no conversion or attribution data is kept
     * or handed back to the game.
     */
    static AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
        @Override
        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            if (conversionData != null) {
                Log.d(TAG, "onInstallConversionDataLoaded " + conversionData.toString());
            }
        }

        @Override
        public void onInstallConversionFailure(String errorMessage) {
            Log.d(TAG, "onInstallConversionFailure " + errorMessage);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            if (attributionData != null) {
                Log.d(TAG, "onAppOpenAttribution " + attributionData.toString());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Log.d(TAG, "onAttributionFailure " + errorMessage);
        }
    };
	
	public static void init(final Application application, final Context applicationContext)
    {
		// The key and listener are given to the SDK before startTracking is called on the
		// Application.
		AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, applicationContext);
		AppsFlyerLib.getInstance().startTracking(application);
		sCtx = applicationContext;
    }
    
    /**
     * The enum only records which branch matched. If it is still TE_UNKNOWN after the chain, no
     * name matched and the method returns before sending.
     */
    private enum TrackEventType{
    	TE_UNKNOWN,
    	TE_PLATFORM_LOGIN,
    	TE_ROLE_LOGIN,
    	TE_ROLE_CREATE,
    	TE_NEWBIE_GUIDE,
    	TE_PAY_BEGIN,
    	TE_PAY_SUCC,
    	TE_COMPELETE_BATTLE_COUNT,	//完成战斗
    	TE_CUSTOM
    };
    
    /**
     * Maps a game event name and its comma-separated params to an AppsFlyer event. Returns without
     * sending when eventName or params is null, or when the name matches no event. Names match
     * ignoring case, except the battle count check.
     */
    public static void trackEvent(final String eventName, final String params, final String newRoleName)
    {
    	if( eventName == null || params == null )
    		return;
    	TrackEventType type = TrackEventType.TE_UNKNOWN;
    	Map<String, Object> eventValue = new HashMap<String, Object>();;
    	String splitStr = ",";
    	String[] list = null;
    	// split drops trailing empty strings but keeps inner ones. "7,,3" gives three entries with
    	// an empty middle, "7,3," gives two, and "" gives one empty entry. The length checks below
    	// count fields after this trimming.
    	list = params.split(splitStr);
    	String afEventName = "";
    	if( eventName.equalsIgnoreCase("platformLogin") )
    	{
    		type = TrackEventType.TE_PLATFORM_LOGIN;
    		afEventName = "af_platform_login";
    		// When a branch's length check fails, type is still set, so the event is sent with an
    		// empty map rather than dropped.
    		if( list.length >= 1 )
    		{
    			eventValue.put("accountId", list[0]);
    			eventValue.put("roleName", newRoleName);
    		}
    	}
    	else if( eventName.equalsIgnoreCase("datcolLogin") )
    	{
    		type = TrackEventType.TE_ROLE_LOGIN;
    		afEventName = "af_role_login";
    		if( list.length >= 3 )
    		{
	    		eventValue.put("roleId", list[0]);
	    		eventValue.put("serverName", list[1]);
	    		eventValue.put("rolelevel", list[2]);
	    		eventValue.put("roleName", newRoleName);
    		}
    	}
    	else if( eventName.equalsIgnoreCase("datcolCreateRole") )
    	{
    		type = TrackEventType.TE_ROLE_CREATE;
    		afEventName = "af_role_create";
    		if( list.length >= 3 )
    		{
	    		eventValue.put("serverId", list[0]);
	    		eventValue.put("serverName", list[1]);
	    		eventValue.put("roleId", list[2]);
	    		eventValue.put("roleName", newRoleName);
    		}
    	}
    	else if( eventName.equalsIgnoreCase("datcolNewbieGuide") )
    	{
    		type = TrackEventType.TE_NEWBIE_GUIDE;
    		afEventName = "af_newbie_guide";
    		if( list.length >= 2 )
    		{
	    		eventValue.put("roleId", list[0]);
	    		eventValue.put("guideStep", list[1]);
    		}
    	}
    	else if( eventName.equalsIgnoreCase("datcolPay") )
    	{
    		type = TrackEventType.TE_PAY_BEGIN;
    		afEventName = "af_purchase_start";
    		// The field order is amount, productName, productId, roleId, roleLevel, serverId, so
    		// "6.99,Gems,p1,42,10,s3" fills all six keys plus roleName.
    		if( list.length >= 6 )
    		{
    			eventValue.put("amount", list[0]);
    			eventValue.put("productName", list[1]);
    			eventValue.put("productId", list[2]);
    			eventValue.put("roleId", list[3]);
    			eventValue.put("roleLevel", list[4]);
    			eventValue.put("serverId", list[5]);
    			eventValue.put("roleName", newRoleName);
    		}
    	}
    	else if( eventName.equalsIgnoreCase("datcolPaySucc") )
    	{
    		type = TrackEventType.TE_PAY_SUCC;
    		afEventName = "af_purchase_succ";
    		// Success needs a seventh field for the currency. Revenue and currency go under
    		// AppsFlyer's predefined af_revenue and af_currency keys, while the other keys are
    		// custom.
    		if( list.length >= 7 )
    		{
    			eventValue.put("roleName", newRoleName);
    			eventValue.put("af_revenue", list[0]);
    			eventValue.put("productName", list[1]);
    			eventValue.put("productId", list[2]);
    			eventValue.put("roleId", list[3]);
    			eventValue.put("roleLevel", list[4]);
    			eventValue.put("serverId", list[5]);
    			eventValue.put("af_currency", list[6]);	//货币类型
    		}
    	}
    	else if( eventName.contains("datcolCompleteBattleCount") )
    	{
    		
    		type = TrackEventType.TE_COMPELETE_BATTLE_COUNT;
    		afEventName = eventName.equalsIgnoreCase("datcolCompleteBattleCount")?"af_complete_battle_count"
    				:eventName.equalsIgnoreCase("datcolCompleteBattleCount1")?"af_complete_battle_count1"
    						:eventName.equalsIgnoreCase("datcolCompleteBattleCount2")?"af_complete_battle_count2"
    								:eventName.equalsIgnoreCase("datcolCompleteBattleCount3")?"af_complete_battle_count3"
    										:eventName.equalsIgnoreCase("datcolCompleteBattleCount4")?"af_complete_battle_count4"
    												:eventName.equalsIgnoreCase("datcolCompleteBattleCountUnknown")?"af_complete_battle_count_unknown":"af_complete_battle_count_unknown";
    		if( list.length >= 1 )
    		{
    			eventValue.put("roleName", newRoleName);
    			eventValue.put("batcnt", list[0]);
    		}
    	}
    	else if( eventName.equalsIgnoreCase("datcolCustom") )
    	{
    		type = TrackEventType.TE_CUSTOM;
    		afEventName = "af_customer_segment";
    		// The custom event forwards the whole unsplit params string, so any commas in it are
    		// kept.
    		eventValue.put("params", params);
    		eventValue.put("roleName", newRoleName);
    	}
    	if( type == TrackEventType.TE_UNKNOWN )
    		return;
    	AppsFlyerLib.getInstance().trackEvent(sCtx, afEventName, eventValue);
    }
}
