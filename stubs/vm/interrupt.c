/*
 * Stand-in for the real-time VM's asynchronous interruption: the natives of
 * AsynchronouslyInterruptedException. A posted AIE is thrown in its target thread only while
 * that thread runs inside doInterruptible. The post wakes no thread and leaves its interrupt flag
 * as it was: the library's own Thread.interrupt is the wake-up of a waiting thread.
 */
#include "vm.h"

static jfieldID nestingField, interruptedField;

/* StopThread also interrupts and wakes the thread, which the exception alone does not do. */
void stop_thread(JNIEnv *jni, jthread thread, jobject exception)
{
    jboolean interrupted;
    if (interruptedField == NULL)
        interruptedField = (*jni)->GetFieldID(jni, (*jni)->FindClass(jni, "java/lang/Thread"),
                                              "interrupted", "Z");
    interrupted = (*jni)->GetBooleanField(jni, thread, interruptedField);
    (*jvmti)->StopThread(jvmti, thread, exception);
    (*jni)->SetBooleanField(jni, thread, interruptedField, interrupted);
}

/*
 * A thread that waits (sleep, wait, park) would read the flag as soon as StopThread wakes it: its
 * AIE is thrown instead when the innermost Java frame of the wait pops, as the wait ends.
 */
static void stop_after_wait(JNIEnv *jni, jthread thread, jobject aie)
{
    ThreadInfo *info = thread_info(thread);
    jmethodID method;
    jlocation location;
    jint depth = 0;
    jvmtiError error;
    while ((error = (*jvmti)->NotifyFramePop(jvmti, thread, depth)) == JVMTI_ERROR_OPAQUE_FRAME)
        depth++;
    if (error != JVMTI_ERROR_NONE
        || (*jvmti)->GetFrameLocation(jvmti, thread, depth, &method, &location) != JVMTI_ERROR_NONE) {
        stop_thread(jni, thread, aie);
        return;
    }
    if (info->aie != NULL)
        (*jni)->DeleteGlobalRef(jni, info->aie);
    info->aie = (*jni)->NewGlobalRef(jni, aie);
    info->aieMethod = method;
    watch_frame_pops(thread, info);
}

int aie_frame_popped(JNIEnv *jni, jthread thread, ThreadInfo *info, jmethodID method)
{
    jobject aie = info->aie;
    if (aie == NULL || method != info->aieMethod)
        return 0;
    info->aie = NULL;
    stop_thread(jni, thread, aie);
    (*jni)->DeleteGlobalRef(jni, aie);
    watch_frame_pops(thread, info);
    return 1;
}

JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_postAieOnVmThread(JNIEnv *jni, jclass c,
                                                                         jobject rt, jobject aie)
{
    jthread self;
    jint state = 0;
    if (nestingField == NULL)
        nestingField = (*jni)->GetFieldID(jni, (*jni)->GetObjectClass(jni, rt),
                                          "doInterruptibleNesting", "I");
    if ((*jni)->GetIntField(jni, rt, nestingField) <= 0)
        return;
    (*jvmti)->GetCurrentThread(jvmti, &self);
    if ((*jni)->IsSameObject(jni, rt, self)) {
        (*jni)->Throw(jni, (jthrowable) aie);
    } else if ((*jvmti)->SuspendThread(jvmti, rt) == JVMTI_ERROR_NONE) {
        (*jvmti)->GetThreadState(jvmti, rt, &state);
        if (state & JVMTI_THREAD_STATE_WAITING)
            stop_after_wait(jni, rt, aie);
        else
            stop_thread(jni, rt, aie);
        (*jvmti)->ResumeThread(jvmti, rt);
    }
}

/* Forgets an AIE that waits for the end of a wait. */
JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_clearAieFromVmThread(JNIEnv *jni, jclass c,
                                                                            jobject rt)
{
    ThreadInfo *info = thread_info(rt);
    if (info->aie != NULL) {
        (*jni)->DeleteGlobalRef(jni, info->aie);
        info->aie = NULL;
        watch_frame_pops(rt, info);
    }
}

JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_throwException(JNIEnv *jni, jclass c,
                                                                      jthrowable ex)
{
    if (ex != NULL)
        (*jni)->Throw(jni, ex);
}
