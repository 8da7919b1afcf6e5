/* Stand-in for the native game (libmain.so of the SDL game, not rebuilt): implements every native of
 * com.dorvira.cabal.androidtv.CabalJNI and CrashHandler.nativeRequestAnrDump2 by printing the call and its
 * arguments through Java's System.out (not printf), as "[engine] Name(arg, ...)". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *text = malloc((size_t)n + 1);
    if (text == NULL) return;
    va_start(ap, fmt);
    vsnprintf(text, (size_t)n + 1, fmt, ap);
    va_end(ap);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, println, line);
    (*env)->DeleteLocalRef(env, line);
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
    free(text);
}

/* A Java string as modified UTF-8 ("null" for null); release with put(). */
static const char *get(JNIEnv *env, jstring s)
{
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void put(JNIEnv *env, jstring s, const char *c)
{
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define JNI(name) JNIEXPORT void JNICALL Java_com_dorvira_cabal_androidtv_CabalJNI_##name

#define INT_NATIVE(name) \
    JNI(name)(JNIEnv *env, jclass cls, jint value) { say(env, "[engine] " #name "(%d)", (int)value); }

#define STRING_NATIVE(name) \
    JNI(name)(JNIEnv *env, jclass cls, jstring s1) \
    { \
        const char *c1 = get(env, s1); \
        say(env, "[engine] " #name "(\"%s\")", c1); \
        put(env, s1, c1); \
    }

#define STRING2_NATIVE(name) \
    JNI(name)(JNIEnv *env, jclass cls, jstring s1, jstring s2) \
    { \
        const char *c1 = get(env, s1), *c2 = get(env, s2); \
        say(env, "[engine] " #name "(\"%s\", \"%s\")", c1, c2); \
        put(env, s1, c1); put(env, s2, c2); \
    }

STRING_NATIVE(SetDebugCabalPath)
INT_NATIVE(SetNetWorkType)
INT_NATIVE(SetBatteryPercentage)
INT_NATIVE(SetNetWorkPercentage)
INT_NATIVE(SetClientVersion)
STRING_NATIVE(SetEmail)
INT_NATIVE(SetPaymentState)
STRING2_NATIVE(SetBlockMessage)
INT_NATIVE(SetCpuMaxFrequency)
INT_NATIVE(SetExtraInputMethod)
STRING_NATIVE(SetStoreInfo)
STRING_NATIVE(CallVoidFunc)
STRING2_NATIVE(CallVoidFuncS)

JNI(SetItemCost)(JNIEnv *env, jclass cls, jint index, jstring s1)
{
    const char *c1 = get(env, s1);
    say(env, "[engine] SetItemCost(%d, \"%s\")", (int)index, c1);
    put(env, s1, c1);
}

JNI(CallVoidFuncSS)(JNIEnv *env, jclass cls, jstring s1, jstring s2, jstring s3)
{
    const char *c1 = get(env, s1), *c2 = get(env, s2), *c3 = get(env, s3);
    say(env, "[engine] CallVoidFuncSS(\"%s\", \"%s\", \"%s\")", c1, c2, c3);
    put(env, s1, c1); put(env, s2, c2); put(env, s3, c3);
}

JNI(CallVoidFuncSSS)(JNIEnv *env, jclass cls, jstring s1, jstring s2, jstring s3, jstring s4)
{
    const char *c1 = get(env, s1), *c2 = get(env, s2), *c3 = get(env, s3), *c4 = get(env, s4);
    say(env, "[engine] CallVoidFuncSSS(\"%s\", \"%s\", \"%s\", \"%s\")", c1, c2, c3, c4);
    put(env, s1, c1); put(env, s2, c2); put(env, s3, c3); put(env, s4, c4);
}

/* The engine stand-in keeps no native state to dump: it reports that no dump was written, so the
 * crash handler falls back to its Java dump. */
JNIEXPORT jboolean JNICALL Java_com_dorvira_cabal_androidtv_CrashHandler_nativeRequestAnrDump2(
        JNIEnv *env, jclass cls, jint blockedMs, jstring stack)
{
    const char *c = get(env, stack);
    say(env, "[engine] nativeRequestAnrDump2(%d, \"%s\") -> false", (int)blockedMs, c);
    put(env, stack, c);
    return JNI_FALSE;
}
