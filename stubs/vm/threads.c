/*
 * Stand-in for the real-time VM's threads: every RealtimeThread runs through runImpl(),
 * setDaemonRealtime keeps the JVM alive, and the natives of RealtimeThread's
 * suspend/resume and of J9Semaphore.
 */
#include "vm.h"

jclass rtClass, immortalClass;
static jmethodID runImpl, isDaemonMethod, setDaemonMethod;
static jfieldID stillbornField;

/* RealtimeThread's class initialiser names the class of async handler threads. */
JNIEXPORT void JNICALL
Java_javax_realtime_RealtimeThread_putAsyncHandlerClassToThread(JNIEnv *jni, jclass c,
                                                                jclass handlerClass)
{
    jclass threadClass = (*jni)->FindClass(jni, "java/lang/Thread");
    runImpl = (*jni)->GetMethodID(jni, c, "runImpl", "()V");
    stillbornField = (*jni)->GetFieldID(jni, threadClass, "stillborn", "Z");
    isDaemonMethod = (*jni)->GetMethodID(jni, threadClass, "isDaemon", "()Z");
    setDaemonMethod = (*jni)->GetMethodID(jni, threadClass, "setDaemon", "(Z)V");
    immortalClass = (*jni)->NewGlobalRef(jni,
                                         (*jni)->FindClass(jni, "javax/realtime/ImmortalMemory"));
    rtClass = (*jni)->NewGlobalRef(jni, c);
}

/*
 * A RealtimeThread's body is runImpl(). After it the thread is marked stillborn, which
 * makes the JVM skip run() and end the thread silently; an exception it throws stays pending and
 * goes on to the thread's uncaught-exception handler.
 */
void thread_started(JNIEnv *jni, jthread thread)
{
    if (rtClass == NULL || !(*jni)->IsInstanceOf(jni, thread, rtClass))
        return;
    (*jni)->CallNonvirtualVoidMethod(jni, thread, rtClass, runImpl);
    if (!(*jni)->ExceptionCheck(jni))
        (*jni)->SetBooleanField(jni, thread, stillbornField, JNI_TRUE);
}

/*
 * While a daemon thread is made non-daemon by setDaemonRealtime(false), a native thread
 * attached as non-daemon keeps the JVM from ending.
 */
static pthread_mutex_t keeper_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t keeper_change = PTHREAD_COND_INITIALIZER;
static int keptAlive, keeperAttached;

static void *keeper(void *arg)
{
    JNIEnv *jni;
    JavaVMAttachArgs args = { JNI_VERSION_10, "Realtime non-daemon keeper", NULL };
    (*vm)->AttachCurrentThread(vm, (void **) &jni, &args);
    pthread_mutex_lock(&keeper_lock);
    keeperAttached = 1;
    pthread_cond_broadcast(&keeper_change);
    while (keptAlive > 0)
        pthread_cond_wait(&keeper_change, &keeper_lock);
    keeperAttached = 0;
    pthread_mutex_unlock(&keeper_lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void keep_alive(ThreadInfo *info, int keep)
{
    pthread_mutex_lock(&keeper_lock);
    if (keep && !info->keptAlive) {
        info->keptAlive = 1;
        if (keptAlive++ == 0 && !keeperAttached) {
            pthread_t t;
            pthread_create(&t, NULL, keeper, NULL);
            pthread_detach(t);
            while (!keeperAttached)
                pthread_cond_wait(&keeper_change, &keeper_lock);
        }
    } else if (!keep && info->keptAlive) {
        info->keptAlive = 0;
        if (--keptAlive == 0)
            pthread_cond_broadcast(&keeper_change);
    }
    pthread_mutex_unlock(&keeper_lock);
}

void thread_ended(ThreadInfo *info)
{
    keep_alive(info, 0);
}

JNIEXPORT void JNICALL
Java_javax_realtime_RealtimeThread_setDaemonRealtime(JNIEnv *jni, jobject thread, jboolean isDaemon)
{
    jint state = 0;
    (*jvmti)->GetThreadState(jvmti, thread, &state);
    if (state & JVMTI_THREAD_STATE_ALIVE)
        keep_alive(thread_info(thread),
                   !isDaemon && (*jni)->CallBooleanMethod(jni, thread, isDaemonMethod));
    else if (!(state & JVMTI_THREAD_STATE_TERMINATED))
        (*jni)->CallVoidMethod(jni, thread, setDaemonMethod, isDaemon);
}

/* Parks the caller until a resume for it; a resume that came first is kept. */
JNIEXPORT void JNICALL
Java_javax_realtime_RealtimeThread__1J9_1suspend(JNIEnv *jni, jclass c)
{
    ThreadInfo *info = thread_info(NULL);
    pthread_mutex_lock(&info->lock);
    while (!info->permit)
        pthread_cond_wait(&info->resumed, &info->lock);
    info->permit = 0;
    pthread_mutex_unlock(&info->lock);
}

JNIEXPORT jboolean JNICALL
Java_javax_realtime_RealtimeThread__1J9_1resume(JNIEnv *jni, jclass c, jobject thread)
{
    ThreadInfo *info = thread_info(thread);
    pthread_mutex_lock(&info->lock);
    info->permit = 1;
    pthread_cond_signal(&info->resumed);
    pthread_mutex_unlock(&info->lock);
    return JNI_TRUE;
}

/* ---- J9Semaphore: a counting semaphore on the object's own monitor ---- */

static jfieldID countField;
static jmethodID waitMethod, notifyMethod;

static void semaphore_ids(JNIEnv *jni, jobject semaphore)
{
    if (countField == NULL) {
        jclass objectClass = (*jni)->FindClass(jni, "java/lang/Object");
        waitMethod = (*jni)->GetMethodID(jni, objectClass, "wait", "()V");
        notifyMethod = (*jni)->GetMethodID(jni, objectClass, "notify", "()V");
        countField = (*jni)->GetFieldID(jni, (*jni)->GetObjectClass(jni, semaphore), "count", "I");
    }
}

JNIEXPORT jint JNICALL
Java_javax_realtime_J9Semaphore_postOnSemaphore(JNIEnv *jni, jobject semaphore)
{
    semaphore_ids(jni, semaphore);
    (*jni)->MonitorEnter(jni, semaphore);
    (*jni)->SetIntField(jni, semaphore, countField,
                        (*jni)->GetIntField(jni, semaphore, countField) + 1);
    (*jni)->CallVoidMethod(jni, semaphore, notifyMethod);
    (*jni)->MonitorExit(jni, semaphore);
    return 0;
}

/* Throws InterruptedException when interrupted. */
JNIEXPORT jint JNICALL
Java_javax_realtime_J9Semaphore_waitOnSemaphore(JNIEnv *jni, jobject semaphore)
{
    semaphore_ids(jni, semaphore);
    (*jni)->MonitorEnter(jni, semaphore);
    while ((*jni)->GetIntField(jni, semaphore, countField) == 0) {
        (*jni)->CallVoidMethod(jni, semaphore, waitMethod);
        if ((*jni)->ExceptionCheck(jni)) {
            (*jni)->MonitorExit(jni, semaphore);
            return -1;
        }
    }
    (*jni)->SetIntField(jni, semaphore, countField,
                        (*jni)->GetIntField(jni, semaphore, countField) - 1);
    (*jni)->MonitorExit(jni, semaphore);
    return 0;
}
