/*
 * Stand-in for the game engine, libGreenPlanet.so: it implements the native methods of
 * MainActivity and writes each call, with its arguments, to android.util.Log under the tag
 * "GreenPlanet", so the log shows what the engine received. It runs no game.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE_SIZE 2048

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "GreenPlanet");
    jstring message = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void append(char *line, const char *text) {
    strncat(line, text, LINE_SIZE - strlen(line) - 1);
}

/* Appends "[a, b]" to line, or "null", taking each element's string from getter (NULL: the element itself). */
static void appendArray(JNIEnv *env, char *line, jobjectArray array, const char *getter) {
    if (array == NULL) {
        append(line, "null");
        return;
    }
    append(line, "[");
    jsize count = (*env)->GetArrayLength(env, array);
    for (jsize i = 0; i < count; i++) {
        jobject element = (*env)->GetObjectArrayElement(env, array, i);
        jstring text = element;
        if (getter != NULL) {
            jclass type = (*env)->GetObjectClass(env, element);
            jmethodID method = (*env)->GetMethodID(env, type, getter, "()Ljava/lang/String;");
            text = (*env)->CallObjectMethod(env, element, method);
            (*env)->DeleteLocalRef(env, type);
        }
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        if (i > 0) {
            append(line, ", ");
        }
        append(line, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
        if (text != element) {
            (*env)->DeleteLocalRef(env, text);
        }
        (*env)->DeleteLocalRef(env, element);
    }
    append(line, "]");
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeFetchProductsResponse(
        JNIEnv *env, jobject activity, jobjectArray products, jint errorCode) {
    char line[LINE_SIZE] = "nativeFetchProductsResponse(";
    appendArray(env, line, products, "getProductIdentifier");
    snprintf(line + strlen(line), LINE_SIZE - strlen(line), ", %d)", errorCode);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeRestorePurchasesResponse(
        JNIEnv *env, jobject activity, jobjectArray productIds, jint errorCode) {
    char line[LINE_SIZE] = "nativeRestorePurchasesResponse(";
    appendArray(env, line, productIds, NULL);
    snprintf(line + strlen(line), LINE_SIZE - strlen(line), ", %d)", errorCode);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativePurchaseResponse(
        JNIEnv *env, jobject activity, jstring productId, jint errorCode) {
    char line[LINE_SIZE];
    const char *chars = (*env)->GetStringUTFChars(env, productId, NULL);
    snprintf(line, LINE_SIZE, "nativePurchaseResponse(%s, %d)", chars, errorCode);
    (*env)->ReleaseStringUTFChars(env, productId, chars);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeStoreServiceConnected(
        JNIEnv *env, jobject activity) {
    logLine(env, "nativeStoreServiceConnected()");
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeStoreServiceDisconnected(
        JNIEnv *env, jobject activity) {
    logLine(env, "nativeStoreServiceDisconnected()");
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeAdLoaded(
        JNIEnv *env, jobject activity, jint adType, jint x, jint y, jint width, jint height) {
    char line[LINE_SIZE];
    snprintf(line, LINE_SIZE, "nativeAdLoaded(%d, %d, %d, %d, %d)", adType, x, y, width, height);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeAdError(
        JNIEnv *env, jobject activity, jint adType, jint errorCode) {
    char line[LINE_SIZE];
    snprintf(line, LINE_SIZE, "nativeAdError(%d, %d)", adType, errorCode);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeAdOpened(
        JNIEnv *env, jobject activity, jint adType) {
    char line[LINE_SIZE];
    snprintf(line, LINE_SIZE, "nativeAdOpened(%d)", adType);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_jp_dorrovel_planetofgreen_MainActivity_nativeAdClosed(
        JNIEnv *env, jobject activity, jint adType) {
    char line[LINE_SIZE];
    snprintf(line, LINE_SIZE, "nativeAdClosed(%d)", adType);
    logLine(env, line);
}
