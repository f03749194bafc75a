/*
 * Stand-in for libPosApi.so, the native library of the POS device (printer, GPIO, expansion
 * serial ports) behind android.posapi.PosApi. No device is attached: this plain stand-in lets
 * the project's code run on a desktop JVM (Robolectric).
 *
 * It implements only the native methods that PosApi's callers use: initPosDev, closeDev,
 * printText, printImage, printerSetting, gpioControl and extendSerialInit.
 *
 * What it is sent is kept in a file: when the Java system property "posapi.out" names a path,
 * each command appends one line there, e.g.
 *   printText 1 1D21001B6100414243
 *   printImage 0 0 48 2 FF00FF00FF00FF00FF00FF00
 * (the method name, its int arguments in order, then the bytes sent as upper-case hex).
 *
 * Like the device, it answers each command through PosApi.commStatusCallback(cmdFlag, state,
 * data, len), on the calling thread, so PosApi's listeners and broadcasts fire: POS_INIT with
 * COMM_STATUS_SUCCESS, print text/picture with ERR_POS_PRINT_SUCC, printer setting with state 0,
 * GPIO and serial init with COMM_STATUS_SUCCESS. Before initPosDev and after closeDev the
 * device is closed: commands return -1, are not kept and get no answer.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

#define POS_INIT               0x00
#define POS_PRINT_TEXT         0x0B
#define POS_PRINT_PICTURE      0x0C
#define POS_GPIO               0x12
#define POS_EXPAND_SERIAL_INIT 0x16
#define POS_PRINT_SETTING      0x2D

#define COMM_STATUS_SUCCESS    1
#define ERR_POS_PRINT_SUCC     0

static int opened = 0;

/* Opens the file named by the system property posapi.out for appending, or NULL when unset. */
static FILE *open_out(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "posapi.out");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (value == NULL) {
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, value, NULL);
    FILE *out = fopen(path, "a");
    (*env)->ReleaseStringUTFChars(env, value, path);
    return out;
}

/* Appends "name args... [hex of data[0..len)]" as one line. */
static void keep(JNIEnv *env, const char *name, jbyteArray data, jint len, const char *fmt, ...) {
    FILE *out = open_out(env);
    if (out == NULL) {
        return;
    }
    fputs(name, out);
    va_list args;
    va_start(args, fmt);
    vfprintf(out, fmt, args);
    va_end(args);
    if (data != NULL) {
        jsize size = (*env)->GetArrayLength(env, data);
        if (len < 0 || len > size) {
            len = size;
        }
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fputc(' ', out);
        for (jint i = 0; i < len; i++) {
            fprintf(out, "%02X", (unsigned char) bytes[i]);
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    fputc('\n', out);
    fclose(out);
}

/* The device's reply: PosApi.commStatusCallback(cmdFlag, state, null, 0). */
static void answer(JNIEnv *env, jobject thiz, jint cmdFlag, jint state) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID callback = (*env)->GetMethodID(env, cls, "commStatusCallback", "(II[BI)V");
    (*env)->CallVoidMethod(env, thiz, callback, cmdFlag, state, NULL, 0);
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_initPosDev(JNIEnv *env, jobject thiz, jstring devPath) {
    const char *path = (*env)->GetStringUTFChars(env, devPath, NULL);
    keep(env, "initPosDev", NULL, 0, " %s", path);
    (*env)->ReleaseStringUTFChars(env, devPath, path);
    opened = 1;
    answer(env, thiz, POS_INIT, COMM_STATUS_SUCCESS);
    return 0;
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_closeDev(JNIEnv *env, jobject thiz) {
    if (!opened) {
        return -1;
    }
    keep(env, "closeDev", NULL, 0, "");
    opened = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_printText(JNIEnv *env, jobject thiz,
        jint cmdId, jbyteArray text, jint length) {
    if (!opened) {
        return -1;
    }
    keep(env, "printText", text, length, " %d", cmdId);
    answer(env, thiz, POS_PRINT_TEXT, ERR_POS_PRINT_SUCC);
    return 0;
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_printImage(JNIEnv *env, jobject thiz,
        jint x, jint y, jint width, jint height, jbyteArray imageData) {
    if (!opened) {
        return -1;
    }
    keep(env, "printImage", imageData, -1, " %d %d %d %d", x, y, width, height);
    answer(env, thiz, POS_PRINT_PICTURE, ERR_POS_PRINT_SUCC);
    return 0;
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_printerSetting(JNIEnv *env, jobject thiz,
        jint type, jint value) {
    if (!opened) {
        return -1;
    }
    keep(env, "printerSetting", NULL, 0, " %d %d", type, value);
    answer(env, thiz, POS_PRINT_SETTING, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_gpioControl(JNIEnv *env, jobject thiz,
        jbyte action, jint posId, jint value) {
    if (!opened) {
        return -1;
    }
    keep(env, "gpioControl", NULL, 0, " %d %d %d", action, posId, value);
    answer(env, thiz, POS_GPIO, COMM_STATUS_SUCCESS);
    return 0;
}

JNIEXPORT jint JNICALL Java_android_posapi_PosApi_extendSerialInit(JNIEnv *env, jobject thiz,
        jint serialId, jint baudrate, jint byteLen, jint stopFlag, jint chkFlag, jint flag) {
    if (!opened) {
        return -1;
    }
    keep(env, "extendSerialInit", NULL, 0, " %d %d %d %d %d %d",
            serialId, baudrate, byteLen, stopFlag, chkFlag, flag);
    answer(env, thiz, POS_EXPAND_SERIAL_INIT, COMM_STATUS_SUCCESS);
    return 0;
}
