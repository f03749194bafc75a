/*
 * Stand-in for the native library "cutils" (libcutils.so) behind com.telnono.util.cutils.CUtils.
 * The real library holds the app's signing key and checks the APK signature; it cannot be had.
 * This stand-in holds no key and accepts no signature: checkSign always refuses, and a refusal
 * ends the app's process (android.os.Process.killProcess(android.os.Process.myPid())).
 * getKey gives no key (null).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_telnono_util_cutils_CUtils_getKey(JNIEnv *env, jclass clazz)
{
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_telnono_util_cutils_CUtils_checkSign(JNIEnv *env, jclass clazz, jobject application)
{
    jclass process = (*env)->FindClass(env, "android/os/Process");
    if (process == NULL) {
        return;
    }
    jmethodID myPid = (*env)->GetStaticMethodID(env, process, "myPid", "()I");
    jmethodID killProcess = (*env)->GetStaticMethodID(env, process, "killProcess", "(I)V");
    if (myPid == NULL || killProcess == NULL) {
        return;
    }
    jint pid = (*env)->CallStaticIntMethod(env, process, myPid);
    (*env)->CallStaticVoidMethod(env, process, killProcess, pid);
}
