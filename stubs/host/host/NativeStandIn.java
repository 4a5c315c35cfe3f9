/*
 * Host side of the native stand-in 360Nt (stubs/native/360Nt.c): reads what its JNI functions
 * were given. The library is loaded by the app (SdkWrapperBase) before these are called.
 */
package host;

public class NativeStandIn {
	/** "AppPath|CachePath|DataPath" as CCNet handed them over. */
	public static native String netPaths();

	/** The event id CCNet last performed (callJNIperform), -1 before any. */
	public static native int lastEvent();

	public static native int lastNetState();

	public static native int netNotifyCount();

	public static native int checkCnt();

	public static native int clockReads();

	public static native int securityChecks();
}
