/*
 * Stand-in for the native library 360Nt (network and anti-cheat natives): the JNI functions of
 * com.dw.net.CCNet, com.dw.dwsafe.ScanWork and com.dw.dwsafe.dwssdk. They keep what they are
 * given, return neutral values and detect nothing. host.NativeStandIn reads what they kept.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char net_paths[3072];
static volatile int last_net_state = -1;
static volatile int net_notify_count = 0;
static volatile int last_event = -1;
static volatile int check_cnt = 0;
static volatile int clock_reads = 0;
static volatile int security_checks = 0;

static void append_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring value = (jstring)(*env)->GetObjectField(env, obj, id);
    if (strlen(net_paths) > 0)
        strncat(net_paths, "|", sizeof(net_paths) - strlen(net_paths) - 1);
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncat(net_paths, chars, sizeof(net_paths) - strlen(net_paths) - 1);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

JNIEXPORT void JNICALL Java_com_dw_net_CCNet_callJNIonNetCreate(JNIEnv *env, jobject self, jobject paths)
{
    jclass cls = (*env)->GetObjectClass(env, paths);
    net_paths[0] = 0;
    append_field(env, paths, cls, "AppPath");
    append_field(env, paths, cls, "CachePath");
    append_field(env, paths, cls, "DataPath");
    printf("360Nt stand-in: net created with %s\n", net_paths);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_dw_net_CCNet_callJNIonTest(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_dw_net_CCNet_callJNIperform(JNIEnv *env, jobject self, jint event)
{
    last_event = event;
}

JNIEXPORT void JNICALL Java_com_dw_net_CCNet_NetworkStateChangeNotify(JNIEnv *env, jobject self, jint state)
{
    last_net_state = state;
    net_notify_count++;
    printf("360Nt stand-in: network state %d\n", state);
    fflush(stdout);
}

JNIEXPORT jint JNICALL Java_com_dw_dwsafe_ScanWork_GetClockFreq(JNIEnv *env, jobject self)
{
    clock_reads++;
    return 0;
}

JNIEXPORT void JNICALL Java_com_dw_dwsafe_ScanWork_SetCheckCnt(JNIEnv *env, jobject self, jint cnt)
{
    check_cnt = cnt;
}

JNIEXPORT void JNICALL Java_com_dw_dwsafe_dwssdk_CheckSecurity(JNIEnv *env, jobject self)
{
    security_checks++;
}

/* host side: what the functions above kept */
JNIEXPORT jstring JNICALL Java_host_NativeStandIn_netPaths(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, net_paths);
}
JNIEXPORT jint JNICALL Java_host_NativeStandIn_lastEvent(JNIEnv *env, jclass cls) { return last_event; }
JNIEXPORT jint JNICALL Java_host_NativeStandIn_lastNetState(JNIEnv *env, jclass cls) { return last_net_state; }
JNIEXPORT jint JNICALL Java_host_NativeStandIn_netNotifyCount(JNIEnv *env, jclass cls) { return net_notify_count; }
JNIEXPORT jint JNICALL Java_host_NativeStandIn_checkCnt(JNIEnv *env, jclass cls) { return check_cnt; }
JNIEXPORT jint JNICALL Java_host_NativeStandIn_clockReads(JNIEnv *env, jclass cls) { return clock_reads; }
JNIEXPORT jint JNICALL Java_host_NativeStandIn_securityChecks(JNIEnv *env, jclass cls) { return security_checks; }
