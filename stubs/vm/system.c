/*
 * Stand-in for the real-time VM's plain answers: the natives of J9Utils, RealtimeSystem,
 * J9RealtimeClock, PriorityParameters, the priorities of the library's own threads and the
 * RealtimeThread natives that only record or look up.
 */
#include <stdlib.h>
#include <string.h>
#include "vm.h"

/* ---- J9Utils ---- */

static jfieldID fields[256];
static jint nfields;
static pthread_mutex_t fields_lock = PTHREAD_MUTEX_INITIALIZER;

static char *c_string(JNIEnv *jni, jbyteArray bytes)
{
    jsize length = (*jni)->GetArrayLength(jni, bytes);
    char *s = malloc(length + 1);
    (*jni)->GetByteArrayRegion(jni, bytes, 0, length, (jbyte *) s);
    s[length] = 0;
    return s;
}

/* The token is an index into a table of field IDs. */
JNIEXPORT jint JNICALL
Java_javax_realtime_J9Utils_getFieldOffset(JNIEnv *jni, jclass c, jclass owner, jbyteArray name,
                                           jbyteArray signature)
{
    char *n = c_string(jni, name), *s = c_string(jni, signature);
    jfieldID field = (*jni)->GetFieldID(jni, owner, n, s);
    jint token = -1;
    free(n);
    free(s);
    if (field == NULL)
        return -1;
    pthread_mutex_lock(&fields_lock);
    if (nfields < (jint) (sizeof fields / sizeof fields[0])) {
        fields[nfields] = field;
        token = nfields++;
    }
    pthread_mutex_unlock(&fields_lock);
    return token;
}

JNIEXPORT void JNICALL
Java_javax_realtime_J9Utils_setReferenceField(JNIEnv *jni, jclass c, jobject object, jint token,
                                              jobject value)
{
    (*jni)->SetObjectField(jni, object, fields[token], value);
}

/* A second JVMTI environment tags objects with their monitor numbers. */
static jvmtiEnv *monitors;
static jlong lastMonitor;
static pthread_mutex_t monitors_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jlong JNICALL
Java_javax_realtime_J9Utils_getMonitorOfObjectImpl(JNIEnv *jni, jclass c, jobject object)
{
    jlong tag = 0;
    pthread_mutex_lock(&monitors_lock);
    if (monitors == NULL) {
        jvmtiCapabilities caps;
        memset(&caps, 0, sizeof caps);
        caps.can_tag_objects = 1;
        (*vm)->GetEnv(vm, (void **) &monitors, JVMTI_VERSION_11);
        (*monitors)->AddCapabilities(monitors, &caps);
    }
    (*monitors)->GetTag(monitors, object, &tag);
    if (tag == 0) {
        tag = ++lastMonitor;
        (*monitors)->SetTag(monitors, object, tag);
    }
    pthread_mutex_unlock(&monitors_lock);
    return tag;
}

/* ---- RealtimeSystem ---- */

JNIEXPORT jint JNICALL
Java_javax_realtime_RealtimeSystem_getConcurrentLocksUsedImpl(JNIEnv *jni, jclass c)
{
    jint count, i, used = 0;
    jthread *threads;
    if ((*jvmti)->GetAllThreads(jvmti, &count, &threads) != JVMTI_ERROR_NONE)
        return 0;
    for (i = 0; i < count; i++) {
        jint owned;
        jobject *objects;
        if ((*jvmti)->GetOwnedMonitorInfo(jvmti, threads[i], &owned, &objects) == JVMTI_ERROR_NONE) {
            used += owned;
            while (owned > 0)
                (*jni)->DeleteLocalRef(jni, objects[--owned]);
            (*jvmti)->Deallocate(jvmti, (unsigned char *) objects);
        }
        (*jni)->DeleteLocalRef(jni, threads[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    return used;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_RealtimeSystem_setMaximumConcurrentLocksImpl(JNIEnv *jni, jclass c, jint count,
                                                                 jboolean hard)
{
    return 0;
}

/* The clock counts in System.nanoTime's unit. */
JNIEXPORT jlong JNICALL
Java_javax_realtime_J9RealtimeClock_getCyclesPerSecond(JNIEnv *jni, jobject clock)
{
    return 1000000000;
}

/* ---- priorities: the stand-in only records them ---- */

JNIEXPORT jint JNICALL
Java_javax_realtime_J9ServerThread_getAsyncEventDispatchPriority(JNIEnv *jni, jclass c,
                                                                 jboolean nonHeap)
{
    return nonHeap ? 41 : 40;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_J9TimerThread_getTimerThreadPriority(JNIEnv *jni, jclass c, jboolean noHeap)
{
    return noHeap ? 43 : 42;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_J9HandlerScheduler_getPOSIXSignalHandlerPriority(JNIEnv *jni, jclass c,
                                                                     jboolean nonNHRTWaker)
{
    return 39;
}

/* Every user of the parameters gets the new priority. */
JNIEXPORT jobject JNICALL
Java_javax_realtime_PriorityParameters_setPriorityForSingleThread(JNIEnv *jni, jobject params,
                                                                  jobject threadClass)
{
    return NULL;
}

JNIEXPORT void JNICALL
Java_javax_realtime_PriorityParameters_updateThreadPriorities(JNIEnv *jni, jobject params,
                                                              jint priority)
{
}

JNIEXPORT void JNICALL
Java_javax_realtime_RealtimeThread_updateThreadPriority(JNIEnv *jni, jobject thread,
                                                        jobject params, jint priority)
{
}

/* ---- RealtimeThread ---- */

JNIEXPORT jobject JNICALL
Java_javax_realtime_RealtimeThread_getThreadLock(JNIEnv *jni, jobject thread)
{
    return (*jni)->AllocObject(jni, (*jni)->FindClass(jni, "java/lang/Object"));
}

static jmethodID getId;

/* A live thread's value is its thread ID, which is never reused. */
JNIEXPORT jlong JNICALL
Java_javax_realtime_RealtimeThread_uniqueValueForRunningThread(JNIEnv *jni, jclass c,
                                                               jobject thread)
{
    if (getId == NULL)
        getId = (*jni)->GetMethodID(jni, (*jni)->FindClass(jni, "java/lang/Thread"), "getId", "()J");
    return (*jni)->CallLongMethod(jni, thread, getId);
}

JNIEXPORT jobject JNICALL
Java_javax_realtime_RealtimeThread_runningThreadForUniqueValue(JNIEnv *jni, jclass c, jlong value)
{
    jint count, i;
    jthread *threads, found = NULL;
    if ((*jvmti)->GetAllThreads(jvmti, &count, &threads) != JVMTI_ERROR_NONE)
        return NULL;
    for (i = 0; i < count; i++) {
        if (found == NULL
            && Java_javax_realtime_RealtimeThread_uniqueValueForRunningThread(jni, c, threads[i]) == value)
            found = threads[i];
        else
            (*jni)->DeleteLocalRef(jni, threads[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    return found;
}

JNIEXPORT void JNICALL
Java_javax_realtime_RealtimeThread_clearVMThreadInfo(JNIEnv *jni, jclass c)
{
}
