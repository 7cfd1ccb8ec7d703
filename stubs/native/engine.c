/*
 * Stand-in for the game's native engine (libnativeinterface.so, libhcsdkunity.so), which is not
 * in the tree. It implements, with JNI, the native methods the Java side declares. Each one
 * prints one line with what it received, through Java's System.out so that a run and a test both
 * see the engine's side; where Java reads a result, the result is computed from the input.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[2048];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Copies a Java string (null gives "null") into buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

/* An object's toString(), for logging. */
static const char *obj(JNIEnv *env, jobject o, char *buf, size_t size)
{
    if (o == NULL)
        return str(env, NULL, buf, size);
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    return str(env, (jstring) (*env)->CallObjectMethod(env, o, toString), buf, size);
}

#define BUF 1024

/* com.jalrorel.game.MainActivity */
JNIEXPORT void JNICALL Java_com_jalrorel_game_MainActivity_appCreate(JNIEnv *env, jobject self, jobject activity)
{
    char b[BUF];
    say(env, "engine: appCreate %s", obj(env, activity, b, BUF));
}

JNIEXPORT void JNICALL Java_com_jalrorel_game_MainActivity_appInitialize(JNIEnv *env, jobject self)
{
    say(env, "engine: appInitialize");
}

JNIEXPORT void JNICALL Java_com_jalrorel_game_MainActivity_appNotificationResult(JNIEnv *env, jobject self)
{
    say(env, "engine: appNotificationResult");
}

/* com.jalrorel.game.ApplicationDemo */
JNIEXPORT void JNICALL Java_com_jalrorel_game_ApplicationDemo_setNotDemo(JNIEnv *env, jclass cls)
{
    say(env, "engine: setNotDemo");
}

JNIEXPORT void JNICALL Java_com_jalrorel_game_ApplicationDemo_setDemo(JNIEnv *env, jclass cls)
{
    say(env, "engine: setDemo");
}

JNIEXPORT void JNICALL Java_com_jalrorel_game_ApplicationDemo_setFinish(JNIEnv *env, jclass cls)
{
    say(env, "engine: setFinish");
}

/* Answers with the number of key=value pairs it was given. */
JNIEXPORT jint JNICALL Java_com_jalrorel_game_ApplicationDemo_executeCommand(JNIEnv *env, jclass cls, jint code, jstring params)
{
    char b[BUF];
    int pairs = 0;
    const char *p;
    str(env, params, b, BUF);
    for (p = (params == NULL) ? "" : b; *p; p++)
        if (*p == '=')
            pairs++;
    say(env, "engine: executeCommand %d %s -> %d", code, b, pairs);
    return pairs;
}

/* com.jalrorel.pelretec.hcGameEngine */
JNIEXPORT jboolean JNICALL Java_com_jalrorel_pelretec_hcGameEngine_handleTimer(JNIEnv *env, jclass cls, jint id)
{
    say(env, "engine: handleTimer %d", id);
    return id >= 0;
}

/* com.jalrorel.s4eWebView */
JNIEXPORT jboolean JNICALL Java_com_jalrorel_s4eWebView_s4eWebViewLoading(JNIEnv *env, jobject self, jint handle, jstring url)
{
    char b[BUF];
    say(env, "engine: s4eWebViewLoading %d %s", handle, str(env, url, b, BUF));
    return url != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_jalrorel_s4eWebView_s4eWebViewLoaded(JNIEnv *env, jobject self, jint handle, jstring url)
{
    char b[BUF];
    say(env, "engine: s4eWebViewLoaded %d %s", handle, str(env, url, b, BUF));
    return url != NULL;
}

JNIEXPORT void JNICALL Java_com_jalrorel_s4eWebView_s4eWebViewFailed(JNIEnv *env, jobject self, jint handle, jstring url)
{
    char b[BUF];
    say(env, "engine: s4eWebViewFailed %d %s", handle, str(env, url, b, BUF));
}

JNIEXPORT void JNICALL Java_com_jalrorel_s4eWebView_s4eWebViewExec(JNIEnv *env, jobject self, jint handle, jstring message)
{
    char b[BUF];
    say(env, "engine: s4eWebViewExec %d %s", handle, str(env, message, b, BUF));
}

/* com.pelretec.unity.MessageBox */
JNIEXPORT void JNICALL Java_com_pelretec_unity_MessageBox_NativeOkListener(JNIEnv *env, jobject self)
{
    say(env, "engine: NativeOkListener");
}

JNIEXPORT void JNICALL Java_com_pelretec_unity_MessageBox_NativeCancelListener(JNIEnv *env, jobject self)
{
    say(env, "engine: NativeCancelListener");
}

/* unnamed.HCFont */
JNIEXPORT void JNICALL Java_unnamed_HCFont_Start(JNIEnv *env, jclass cls, jboolean success)
{
    say(env, "engine: Start %s", success ? "true" : "false");
}

JNIEXPORT void JNICALL Java_unnamed_HCFont_LogP(JNIEnv *env, jclass cls, jstring msg)
{
    char b[BUF];
    say(env, "engine: LogP %s", str(env, msg, b, BUF));
}

JNIEXPORT void JNICALL Java_unnamed_HCFont_ShowMessage(JNIEnv *env, jclass cls)
{
    say(env, "engine: ShowMessage");
}

/* unnamed.s4eVkontakte */
JNIEXPORT void JNICALL Java_unnamed_s4eVkontakte_LoginCallback(JNIEnv *env, jobject self, jstring token, jboolean result)
{
    char b[BUF];
    say(env, "engine: LoginCallback %s %s", str(env, token, b, BUF), result ? "true" : "false");
}

JNIEXPORT void JNICALL Java_unnamed_s4eVkontakte_RequestCallback(JNIEnv *env, jobject self, jstring json, jboolean result, jint cbId)
{
    char b[BUF];
    say(env, "engine: RequestCallback %s %s %d", str(env, json, b, BUF), result ? "true" : "false", cbId);
}
