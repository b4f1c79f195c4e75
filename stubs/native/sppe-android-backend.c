/* Stand-in for libsppe-android-backend.so, the maker's SPPE renderer backend, which can't be had
 * here. A JNI shim only: each native method of SppeNative forwards to the static Java method of
 * the same name and signature on standin.Sppe (stubs/native/standin/Sppe.kt). */
#define NAME(n) Java_net_ralvimex_scorpioplayer2027_engine_SppeNative_##n
#include "shim.h"

PART(sppe, "standin/Sppe")

#define SURF "Landroid/view/Surface;"
#define H(sig) "(J" sig
/* The many natives that take only the handle. */
#define HI(n) F(sppe, jint, Int, n, "(J)I", (E, jlong h), h)
#define HS(n) F(sppe, jstring, Object, n, "(J)" S, (E, jlong h), h)

F(sppe, jstring, Object, nativeVersion, "()" S, (E))
HS(nativeLastError)
F(sppe, jlong, Long, nativeCreate, "()J", (E))
V(sppe, nativeDestroy, "(J)V", (E, jlong h), h)
V(sppe, nativeSetSurface, H(SURF ")V"), (E, jlong h, jobject a), h, a)
V(sppe, nativeSetForceSoftware, H("Z)V"), (E, jlong h, jboolean a), h, a)
F(sppe, jstring, Object, nativeOpenError, "()" S, (E))

F(sppe, jint, Int, nativeOpenPath, H(S S ")I"), (E, jlong h, jstring a, jstring b), h, a, b)
F(sppe, jint, Int, nativeOpenFd, H("I" S S "JJ)I"),
  (E, jlong h, jint a, jstring b, jstring c, jlong d, jlong f), h, a, b, c, d, f)
F(sppe, jlong, Long, nativeDuration, "(J)J", (E, jlong h), h)
HS(nativeInfoJson)
F(sppe, jint, Int, nativeSetRate, H("D)I"), (E, jlong h, jdouble a), h, a)
HI(nativePlay)
HI(nativePause)
V(sppe, nativeClose, "(J)V", (E, jlong h), h)

F(sppe, jint, Int, nativePump, H("I)I"), (E, jlong h, jint a), h, a)
F(sppe, jlong, Long, nativeClockNow, "(J)J", (E, jlong h), h)
HI(nativeEof)

HS(nativeStatusJson)
HI(nativeAudioWrites)
HI(nativeAudioDrops)
HI(nativeHwFrames)
HI(nativeHwSubmitFail)
HI(nativeSwBlitted)
HI(nativeOverlayPushes)
HI(nativeOverlayGeneration)
F(sppe, jlong, Long, nativeLastSeekLanded, "(J)J", (E, jlong h), h)
HI(nativeHdrCalls)
HI(nativeOutBitDepth)
HI(nativeOutColorFormat)
HI(nativeDataSpace)
HS(nativeBackend)
HS(nativeBackendLog)

HI(nativeStreamCount)
F(sppe, jstring, Object, nativeStreamJson, H("I)" S), (E, jlong h, jint a), h, a)
HI(nativeSubCount)
F(sppe, jstring, Object, nativeSubJson, H("I)" S), (E, jlong h, jint a), h, a)
F(sppe, jstring, Object, nativeSubText, H("I)" S), (E, jlong h, jint a), h, a)
F(sppe, jint, Int, nativeSelect, H("IIII)I"), (E, jlong h, jint a, jint b, jint c, jint d), h, a, b, c, d)
F(sppe, jint, Int, nativeSelected, H("I)I"), (E, jlong h, jint a), h, a)
F(sppe, jint, Int, nativeVideoSize, H("[I)I"), (E, jlong h, jintArray a), h, a)

F(sppe, jint, Int, nativeOverlayGeometry, H("[I)I"), (E, jlong h, jintArray a), h, a)
F(sppe, jint, Int, nativeOverlayPixels, H("[B)I"), (E, jlong h, jbyteArray a), h, a)

F(sppe, jint, Int, nativeSeek, H("JI)I"), (E, jlong h, jlong a, jint b), h, a, b)
F(sppe, jint, Int, nativeSetAudioDelay, H("J)I"), (E, jlong h, jlong a), h, a)

F(sppe, jint, Int, nativeRenderSubtitle, H("J)I"), (E, jlong h, jlong a), h, a)
F(sppe, jint, Int, nativeTestOverlay, H("IIJ)I"), (E, jlong h, jint a, jint b, jlong c), h, a, b, c)

F(sppe, jstring, Object, nativeNdkDecodeProbe, "(" S SURF "I)" S, (E, jstring a, jobject b, jint c), a, b, c)
