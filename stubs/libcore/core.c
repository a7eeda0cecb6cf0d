/* Stand-in for the native library "core" (libcore.so): every native method of the app hands on
 * to the Java device stand-in com.valrotor.core.stub.NativeCore (stubs/com/valrotor/core/stub). */
#include <jni.h>

/* FindClass in a native method uses the loader of the class that declares it: the app's loader */
static jclass stub(JNIEnv *env, jmethodID *m, const char *name, const char *sig) {
    jclass c = (*env)->FindClass(env, "com/valrotor/core/stub/NativeCore");
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL;
}

#define CALL(type, name, sig, fail, ...) \
    jmethodID m; jclass c = stub(env, &m, name, sig); \
    return c ? (*env)->CallStatic##type##Method(env, c, m, ##__VA_ARGS__) : fail

JNIEXPORT jobject JNICALL Java_com_valrotor_core_CoreRequestManager_callSync(JNIEnv *env, jobject self, jstring cmd, jbyteArray args) {
    CALL(Object, "callSync", "(Ljava/lang/String;[B)Lcom/valrotor/core/CoreResponse;", NULL, cmd, args);
}
JNIEXPORT jstring JNICALL Java_com_valrotor_core_BaseCoreRequestManager_posixErrorDomain(JNIEnv *env, jclass cls, jint code) {
    CALL(Object, "posixErrorDomain", "(I)Ljava/lang/String;", NULL, code);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreStateManager_getEcoreState(JNIEnv *env, jclass cls) {
    CALL(Int, "getEcoreState", "()I", 0);
}
JNIEXPORT void JNICALL Java_com_valrotor_core_CoreStateManager_setDefaultInterface(JNIEnv *env, jclass cls, jstring name) {
    jmethodID m; jclass c = stub(env, &m, "setDefaultInterface", "(Ljava/lang/String;)V");
    if (c) (*env)->CallStaticVoidMethod(env, c, m, name);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreStateManager_ecoreStart(JNIEnv *env, jclass cls, jstring filesDir,
        jstring filesDirPath, jstring cacheDir, jstring deviceName, jstring deviceTag, jboolean fresh, jstring castAddress) {
    CALL(Int, "ecoreStart", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;)I",
         -1, filesDir, filesDirPath, cacheDir, deviceName, deviceTag, fresh, castAddress);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreStateManager_ecoreSuspend(JNIEnv *env, jclass cls, jstring tag) {
    CALL(Int, "ecoreSuspend", "(Ljava/lang/String;)I", -1, tag);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreStateManager_ecoreResume(JNIEnv *env, jclass cls, jstring tag) {
    CALL(Int, "ecoreResume", "(Ljava/lang/String;)I", -1, tag);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreStateManager_ecoreStop(JNIEnv *env, jclass cls) {
    CALL(Int, "ecoreStop", "()I", -1);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreUtils_getORDONLY(JNIEnv *env, jclass cls) {
    CALL(Int, "getORDONLY", "()I", 0);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreUtils_getOCREAT(JNIEnv *env, jclass cls) {
    CALL(Int, "getOCREAT", "()I", 0);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreUtils_getNoSpaceError(JNIEnv *env, jclass cls) {
    CALL(Int, "getNoSpaceError", "()I", 0);
}
JNIEXPORT jint JNICALL Java_com_valrotor_core_CoreUtils_getPlatformValue(JNIEnv *env, jclass cls) {
    CALL(Int, "getPlatformValue", "()I", 0);
}
JNIEXPORT jboolean JNICALL Java_com_valrotor_core_CoreUtils_isDirectory(JNIEnv *env, jclass cls, jlong mode) {
    CALL(Boolean, "isDirectory", "(J)Z", JNI_FALSE, mode);
}
JNIEXPORT jstring JNICALL Java_com_valrotor_core_CoreUtils_coreVersionNumber(JNIEnv *env, jclass cls) {
    CALL(Object, "coreVersionNumber", "()Ljava/lang/String;", NULL);
}
JNIEXPORT jbyteArray JNICALL Java_com_valrotor_core_AESHelper_getSecretKey(JNIEnv *env, jclass cls) {
    CALL(Object, "getSecretKey", "()[B", NULL);
}
JNIEXPORT void JNICALL Java_com_fennelin_lima_mdl_UploadHelper_jniInit(JNIEnv *env, jobject self) {
    jmethodID m; jclass c = stub(env, &m, "jniInit", "(Ljava/lang/Object;)V");
    if (c) (*env)->CallStaticVoidMethod(env, c, m, self);
}
JNIEXPORT void JNICALL Java_com_fennelin_lima_activity_debug_DebugActivity_nativeCrash(JNIEnv *env, jclass cls) {
    jmethodID m; jclass c = stub(env, &m, "nativeCrash", "()V");
    if (c) (*env)->CallStaticVoidMethod(env, c, m);
}
