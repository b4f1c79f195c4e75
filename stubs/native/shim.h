/* Shared by the JNI shims of the native stand-ins: each native method forwards to the static Java
 * method of the same name and signature on a stand-in class. A shim defines NAME(n), the JNI name
 * of its native n, before including this. */
#include <jni.h>

static jclass part(JNIEnv *e, const char *name) {
    jclass local = (*e)->FindClass(e, name);
    jclass global = (*e)->NewGlobalRef(e, local);
    (*e)->DeleteLocalRef(e, local);
    return global;
}
#define PART(var, name) static jclass var(JNIEnv *e) { static jclass c; if (!c) c = part(e, name); return c; }

#define MID(c, n, sig) (*e)->GetStaticMethodID(e, c(e), #n, sig)
/* F: a method returning a value of JNI kind K (Object, Int, Long, Boolean); V: a void method. */
#define F(c, ret, K, n, sig, params, ...) JNIEXPORT ret JNICALL NAME(n) params \
    { return (ret)(*e)->CallStatic##K##Method(e, c(e), MID(c, n, sig), ##__VA_ARGS__); }
#define V(c, n, sig, params, ...) JNIEXPORT void JNICALL NAME(n) params \
    { (*e)->CallStaticVoidMethod(e, c(e), MID(c, n, sig), ##__VA_ARGS__); }
#define S "Ljava/lang/String;"
#define E JNIEnv *e, jobject self
