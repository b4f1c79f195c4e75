/* Stand-in for libspx.so, the maker's native engine library, which can't be had here.
 * A JNI shim only: each native method of SpxNative forwards to the static Java method of the
 * same name and signature on the stand-in class of its part (stubs/native/standin/). */
#define NAME(n) Java_net_ralvimex_scorpioplayer2027_engine_SpxNative_##n
#include "shim.h"

PART(core, "standin/SpxCore")
PART(tpl, "standin/SpxTpl")
PART(remote, "standin/SpxRemote")
PART(agent, "standin/SpxAgent")

F(core, jstring, Object, nativeLoad, "()" S, (E))
F(core, jstring, Object, nativeHome, "(" S ")" S, (E, jstring a), a)
F(core, jstring, Object, nativeFolderApply, "(" S "II)" S, (E, jstring a, jint b, jint c), a, b, c)
F(core, jint, Int, nativeFsList, "(" S S S ")I", (E, jstring a, jstring b, jstring c), a, b, c)
F(core, jboolean, Boolean, nativeBindTransport, "()Z", (E))
F(core, jint, Int, nativeFsParseHtml, "(" S S ")I", (E, jstring a, jstring b), a, b)
F(core, jstring, Object, nativeFsResult, "()" S, (E))
F(core, jint, Int, nativeFsSetKey, "(" S ")I", (E, jstring a), a)
F(core, jstring, Object, nativeTplActionFromAndroidKeycode, "(I)" S, (E, jint a), a)

F(tpl, jint, Int, nativeTplInit, "(" S S S ")I", (E, jstring a, jstring b, jstring c), a, b, c)
F(tpl, jint, Int, nativeTplNavDepth, "()I", (E))
F(tpl, jint, Int, nativeTplTemplateCount, "()I", (E))
F(tpl, jint, Int, nativeTplSetFormFactor, "(" S ")I", (E, jstring a), a)
F(tpl, jstring, Object, nativeTplRender, "(" S S ")" S, (E, jstring a, jstring b), a, b)
F(tpl, jstring, Object, nativeTplLastError, "()" S, (E))
F(tpl, jint, Int, nativeTplFocusBuild, "(" S S ")I", (E, jstring a, jstring b), a, b)
F(tpl, jint, Int, nativeTplFocusCount, "()I", (E))
F(tpl, jstring, Object, nativeTplFocusField, "(I" S ")" S, (E, jint a, jstring b), a, b)
F(tpl, jint, Int, nativeTplFocusIndex, "()I", (E))
F(tpl, jint, Int, nativeTplFocusSet, "(I)I", (E, jint a), a)
F(tpl, jint, Int, nativeTplFocusApply, "(" S ")I", (E, jstring a), a)

F(agent, jstring, Object, nativeAgentStart, "([B)" S, (E, jbyteArray a), a)
V(agent, nativeAgentStop, "()V", (E))
F(agent, jstring, Object, nativeAgentStatus, "()" S, (E))
F(agent, jstring, Object, nativeAgentBind, "()" S, (E))
F(agent, jstring, Object, nativeAgentPairBegin, "(I)" S, (E, jint a), a)
F(agent, jint, Int, nativeAgentRevokeTokens, "()I", (E))

F(remote, jint, Int, nativeRemoteResetKeys, "()I", (E))
F(remote, jint, Int, nativeRemoteRegisterKey, "(I" S ")I", (E, jint a, jstring b), a, b)
F(remote, jint, Int, nativeRemoteKeyRegistered, "()I", (E))
F(remote, jstring, Object, nativeRemoteBeginPairing, "(" S ")" S, (E, jstring a), a)
F(remote, jint, Int, nativeRemoteSend, "(" S S "I)I", (E, jstring a, jstring b, jint c), a, b, c)
F(remote, jstring, Object, nativeRemoteCommands, "()" S, (E))
F(remote, jint, Int, nativeRemoteCommandId, "(" S ")I", (E, jstring a), a)
F(remote, jstring, Object, nativeRemoteLastError, "()" S, (E))
F(remote, jstring, Object, nativeRemoteReceiverStart, "(I" S ")" S, (E, jint a, jstring b), a, b)
V(remote, nativeRemoteReceiverStop, "()V", (E))
F(remote, jstring, Object, nativeRemoteReceiverPoll, "(I)" S, (E, jint a), a)
