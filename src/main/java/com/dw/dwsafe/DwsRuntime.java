/*
 * Finds the running app's Activity and its Application context by reading Android framework
 * internals through reflection. getCurrentActivity first reads the Unity player's static
 * currentActivity field, and if that yields nothing it walks the ActivityThread's activity
 * records. getAppContext reads the application object from the same ActivityThread and caches it
 * in a static field. Each lookup catches reflection failures and returns null, so callers must
 * handle a null Activity or Context.
 */
package com.dw.dwsafe;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public class DwsRuntime
{
    /**
     * Cached application context. It stays null until a lookup succeeds, and a failed lookup
     * leaves it null so the next call tries again.
     */
    private static Context m_context = null;

    public static Activity getCurrentActivity ()
    {
        // Any failure here, including the Unity class being absent, gives null and sends the
        // lookup to the ActivityThread fallback.
        Activity result = getUnity3dCurrentActivity();

        if(result != null)
            return result;
        else
            return getFirstActivity();
    }

    /**
     * currentActivityThread is a static method with no parameters, so the four-argument invokeFunc
     * passes a null receiver.
     */
    public static Object getCurrentActivityThread() throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException
    {
        return ReflectUtility.invokeFunc("android.app.ActivityThread", "currentActivityThread", new Class[]{}, new Object[]{});
    }

    public static Context getAppContext()
    {
        Log.d(dwssdk.TAG, "DwsRuntime::getAppContext: ");
        if (m_context == null)
        {
            try
            {
                Object currentActivityThread = getCurrentActivityThread();
                m_context = (Context) ReflectUtility.getField("android.app.ActivityThread", currentActivityThread, "mInitialApplication");
            } catch (Exception e)
            {
                Log.d(dwssdk.TAG, "DwsRuntime::getAppContext: Exception= " + e.toString());
                m_context = null;
            }
        }

        return m_context;
    }

    public static Activity getUnity3dCurrentActivity ()
    {
        try
        {
            return (Activity) ReflectUtility.getField("com.unity3d.player.UnityPlayer", "currentActivity");
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the first non-null activity among the values of the mActivities map. Which record
     * comes first depends on the map's iteration order, so with several live activities the result
     * is not necessarily the one in front.
     */
    private static Activity getFirstActivity(){
        try {
            Object currentActivityThread = Class.forName("android.app.ActivityThread")
                    .getMethod("currentActivityThread").invoke(null);

            Collection activities = (Collection) ReflectUtility.invokeFunc("java.util.Map","values",
                    ReflectUtility.getField("android.app.ActivityThread", currentActivityThread, "mActivities")
                    , new Class[]{}, new Object[]{});
            Object[] activityRecords = activities.toArray();
            for(int i=0;i<activityRecords.length;i++) {
                if (activityRecords[i] == null) {
                    continue;
                }
                Activity activity = (Activity) ReflectUtility.getField("android.app.ActivityThread$ActivityClientRecord",
                        activityRecords[i], "activity");
                if (activity != null) {
                    return activity;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
