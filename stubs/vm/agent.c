/*
 * Stand-in for the real-time VM: a JVMTI agent that an ordinary JDK 17 loads with -agentpath.
 * It answers the library's natives by their JNI names and does what the VM did beside them.
 */
#include <jvmti.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return JNI_OK;
}
