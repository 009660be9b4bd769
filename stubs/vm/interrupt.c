/*
 * Stand-in for the real-time VM's asynchronous interruption (rule 7): the natives of
 * AsynchronouslyInterruptedException. A posted AIE is thrown in its target thread only while
 * that thread runs inside doInterruptible.
 */
#include "vm.h"

static jfieldID nestingField, interruptedField;

JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_postAieOnVmThread(JNIEnv *jni, jclass c,
                                                                         jobject rt, jobject aie)
{
    jthread self;
    if (nestingField == NULL) {
        nestingField = (*jni)->GetFieldID(jni, (*jni)->GetObjectClass(jni, rt),
                                          "doInterruptibleNesting", "I");
        interruptedField = (*jni)->GetFieldID(jni, (*jni)->FindClass(jni, "java/lang/Thread"),
                                              "interrupted", "Z");
    }
    if ((*jni)->GetIntField(jni, rt, nestingField) <= 0)
        return;
    (*jvmti)->GetCurrentThread(jvmti, &self);
    if ((*jni)->IsSameObject(jni, rt, self)) {
        (*jni)->Throw(jni, (jthrowable) aie);
    } else {
        /* StopThread also interrupts the thread, which an AIE alone does not do. */
        jboolean interrupted = (*jni)->GetBooleanField(jni, rt, interruptedField);
        (*jvmti)->StopThread(jvmti, rt, aie);
        if (!interrupted)
            (*jni)->SetBooleanField(jni, rt, interruptedField, JNI_FALSE);
    }
}

/* Every posted AIE is thrown at once or never, so none waits to be forgotten. */
JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_clearAieFromVmThread(JNIEnv *jni, jclass c,
                                                                            jobject rt)
{
}

JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_throwException(JNIEnv *jni, jclass c,
                                                                      jthrowable ex)
{
    (*jni)->Throw(jni, ex);
}
