/* Stand-in for the app's native library libzzcs (the real one can't be had here): the start hook does nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_info_selnorex_appcenter_AppCenter_zzcsOnAppStart(JNIEnv *env, jobject thiz)
{
}
