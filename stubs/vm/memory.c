/*
 * Stand-in for the real-time VM's memory spaces and raw memory: the natives of MemoryArea,
 * ImmortalMemory, HeapMemory, ScopedMemory, MemoryTotals, J9OSMemory and
 * com.ibm.realtime.MemoryMapper. A space is a handle that counts the bytes allocated in it; the
 * objects themselves live on the Java heap. Handles are never reused.
 */
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/time.h>
#include <unistd.h>
#include "vm.h"

typedef struct Space {
    jlong size;
    jlong used;
    jlong base;
    int alive;
} Space;

#define CHUNK 1024
static Space *chunks[CHUNK];
static jlong nextHandle = IMMORTAL;
static pthread_mutex_t spaces_lock = PTHREAD_MUTEX_INITIALIZER;

static jclass runtimeClass;
static jmethodID getRuntime, maxMemory, totalMemory, freeMemory;

static Space *space_of(jlong handle)
{
    if (handle <= 0 || handle >= __atomic_load_n(&nextHandle, __ATOMIC_ACQUIRE))
        return NULL;
    return &chunks[handle / CHUNK][handle % CHUNK];
}

static jlong new_space(jlong size)
{
    jlong handle;
    pthread_mutex_lock(&spaces_lock);
    handle = nextHandle;
    if (handle / CHUNK >= CHUNK) {
        handle = 0;
    } else {
        if (chunks[handle / CHUNK] == NULL)
            chunks[handle / CHUNK] = calloc(CHUNK, sizeof(Space));
        chunks[handle / CHUNK][handle % CHUNK] = (Space) { size, 0, 0, 1 };
        __atomic_store_n(&nextHandle, handle + 1, __ATOMIC_RELEASE);
    }
    pthread_mutex_unlock(&spaces_lock);
    return handle;
}

static jlong runtime_call(JNIEnv *jni, jmethodID method)
{
    jobject runtime = (*jni)->CallStaticObjectMethod(jni, runtimeClass, getRuntime);
    jlong value = (*jni)->CallLongMethod(jni, runtime, method);
    (*jni)->DeleteLocalRef(jni, runtime);
    return value;
}

/* Immortal and heap exist from the start, both as large as the Java heap may grow. */
void spaces_init(JNIEnv *jni)
{
    jclass c = (*jni)->FindClass(jni, "java/lang/Runtime");
    runtimeClass = (*jni)->NewGlobalRef(jni, c);
    getRuntime = (*jni)->GetStaticMethodID(jni, c, "getRuntime", "()Ljava/lang/Runtime;");
    maxMemory = (*jni)->GetMethodID(jni, c, "maxMemory", "()J");
    totalMemory = (*jni)->GetMethodID(jni, c, "totalMemory", "()J");
    freeMemory = (*jni)->GetMethodID(jni, c, "freeMemory", "()J");
    new_space(runtime_call(jni, maxMemory));
    new_space(runtime_call(jni, maxMemory));
}

int space_count(jlong handle, jlong bytes)
{
    Space *s = space_of(handle);
    if (s == NULL || __atomic_add_fetch(&s->used, bytes, __ATOMIC_RELAXED) <= s->size
        || handle == IMMORTAL || handle == HEAP)
        return 1;
    __atomic_sub_fetch(&s->used, bytes, __ATOMIC_RELAXED);
    return 0;
}

/* ---- MemoryArea ---- */

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_activateImpl0__JLjava_lang_String_2(JNIEnv *jni, jobject area,
                                                                    jlong space, jstring label)
{
    ThreadInfo *info = thread_info(NULL);
    jlong previous = info->current;
    if (space != 0)
        info->current = space;
    return previous;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_create0(JNIEnv *jni, jobject area, jlong size,
                                       jboolean preventChange, jboolean physical)
{
    return size < 0 ? 0 : new_space(size);
}

JNIEXPORT void JNICALL
Java_javax_realtime_MemoryArea_assign_1base0(JNIEnv *jni, jobject area, jlong space, jlong base)
{
    Space *s = space_of(space);
    if (s != NULL)
        s->base = base;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_size0(JNIEnv *jni, jobject area, jlong space)
{
    Space *s = space_of(space);
    return s == NULL ? 0 : s->size;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_free0(JNIEnv *jni, jobject area, jlong space)
{
    Space *s = space_of(space);
    jlong free;
    if (s == NULL)
        return 0;
    if (space == HEAP)
        free = s->size - (runtime_call(jni, totalMemory) - runtime_call(jni, freeMemory));
    else
        free = s->size - __atomic_load_n(&s->used, __ATOMIC_RELAXED);
    return free < 0 ? 0 : free;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_reset0(JNIEnv *jni, jobject area, jlong space)
{
    Space *s = space_of(space);
    if (s != NULL)
        __atomic_store_n(&s->used, 0, __ATOMIC_RELAXED);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_destroy0(JNIEnv *jni, jobject area, jlong space)
{
    Space *s = space_of(space);
    if (s != NULL)
        s->alive = 0;
    return 0;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryArea_getMemoryAreaImpl0(JNIEnv *jni, jclass c, jobject object)
{
    jlong tag = 0;
    (*jvmti)->GetTag(jvmti, object, &tag);
    return tag == 0 ? HEAP : tag;
}

/* No finalisation queue is kept. */
JNIEXPORT jobject JNICALL
Java_javax_realtime_MemoryArea_getNextToFinalize0(JNIEnv *jni, jobject area, jlong space,
                                                  jobject previous)
{
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_ImmortalMemory_initializeImpl0(JNIEnv *jni, jobject area)
{
    return IMMORTAL;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_HeapMemory_initializeImpl0(JNIEnv *jni, jobject area)
{
    return HEAP;
}

/* ---- ScopedMemory ---- */

JNIEXPORT jlong JNICALL
Java_javax_realtime_ScopedMemory_setParent0(JNIEnv *jni, jobject scope, jlong child, jlong parent,
                                            jint depth)
{
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_javax_realtime_ScopedMemory_setFastScopeCheck0(JNIEnv *jni, jobject scope, jint depth,
                                                    jboolean enable)
{
    ThreadInfo *info = thread_info(NULL);
    jboolean previous = info->fastScopeCheck;
    info->fastScopeCheck = enable;
    return previous;
}

/* ---- MemoryTotals: limits of the calling thread, -1 for none ---- */

/* Sets a new limit and returns what was left under the old one (-1: there was none). */
static jlong set_limit(jlong *current, jlong *used, jlong limit)
{
    jlong left = *current == -1 ? -1 : *current - *used;
    *current = limit;
    *used = 0;
    return left;
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryTotals_setImmortalAllocationLimit0(JNIEnv *jni, jclass c, jlong limit)
{
    ThreadInfo *info = thread_info(NULL);
    return set_limit(&info->immortalLimit, &info->immortalUsed, limit);
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryTotals_setCurrentAllocationLimit0(JNIEnv *jni, jclass c, jlong limit)
{
    ThreadInfo *info = thread_info(NULL);
    info->currentLimitSpace = limit == -1 ? 0 : info->current;
    return set_limit(&info->currentLimit, &info->currentUsed, limit);
}

/* The heap allowance is refilled by rate bytes at the end of each period. */
JNIEXPORT jlong JNICALL
Java_javax_realtime_MemoryTotals_setHeapAllocationLimit0(JNIEnv *jni, jclass c, jlong remaining,
                                                         jlong rate, jlong startMs, jlong periodMs)
{
    ThreadInfo *info = thread_info(NULL);
    jlong left = -1;
    if (info->heapRemaining != -1 || info->heapRate != -1) {
        struct timeval now;
        gettimeofday(&now, NULL);
        jlong nowMs = (jlong) now.tv_sec * 1000 + now.tv_usec / 1000;
        left = (info->heapRemaining == -1 ? 0 : info->heapRemaining) - info->heapUsed;
        if (info->heapRate > 0 && info->heapPeriod > 0)
            left += info->heapRate * ((nowMs - info->heapStart) / info->heapPeriod);
    }
    info->heapRemaining = remaining;
    info->heapRate = rate;
    info->heapStart = startMs;
    info->heapPeriod = periodMs;
    info->heapUsed = 0;
    return left;
}

/* ---- J9OSMemory: plain loads and stores at an absolute address ---- */

#define ACCESS(type, get, set, jtype)                                                        \
    JNIEXPORT jtype JNICALL Java_javax_realtime_J9OSMemory_##get(JNIEnv *jni, jclass c,       \
                                                                 jlong address)               \
    {                                                                                         \
        return *(volatile type *) (intptr_t) address;                                         \
    }                                                                                         \
    JNIEXPORT void JNICALL Java_javax_realtime_J9OSMemory_##set(JNIEnv *jni, jclass c,        \
                                                                jlong address, jtype value)   \
    {                                                                                         \
        *(volatile type *) (intptr_t) address = value;                                        \
    }

ACCESS(jbyte, getByteAtomic, setByteAtomic, jbyte)
ACCESS(jshort, getShortAtomic, setShortAtomic, jshort)
ACCESS(jint, getIntAtomic, setIntAtomic, jint)
ACCESS(jlong, getLong, setLong, jlong)
ACCESS(jfloat, getFloatAtomic, setFloatAtomic, jfloat)
ACCESS(jdouble, getDouble, setDouble, jdouble)

/* ---- com.ibm.realtime.MemoryMapper: shared mappings of a device file ---- */

typedef struct Mapping {
    jlong address, size;
    struct Mapping *next;
} Mapping;

static Mapping *mappings;
static pthread_mutex_t mappings_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_illegal(JNIEnv *jni, const char *what)
{
    (*jni)->ThrowNew(jni, (*jni)->FindClass(jni, "java/lang/IllegalArgumentException"), what);
}

JNIEXPORT jlong JNICALL
Java_com_ibm_realtime_MemoryMapper_map(JNIEnv *jni, jobject mapper, jstring device,
                                       jlong physStart, jlong size)
{
    const char *path;
    int fd;
    void *address;
    Mapping *m;

    if (device == NULL || size <= 0) {
        throw_illegal(jni, "no device or no size");
        return 0;
    }
    path = (*jni)->GetStringUTFChars(jni, device, NULL);
    fd = open(path, O_RDWR);
    (*jni)->ReleaseStringUTFChars(jni, device, path);
    if (fd < 0) {
        throw_illegal(jni, "cannot open device");
        return 0;
    }
    address = mmap(NULL, (size_t) size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, (off_t) physStart);
    close(fd);
    if (address == MAP_FAILED) {
        throw_illegal(jni, "cannot map device");
        return 0;
    }
    m = malloc(sizeof *m);
    *m = (Mapping) { (jlong) (intptr_t) address, size, NULL };
    pthread_mutex_lock(&mappings_lock);
    m->next = mappings;
    mappings = m;
    pthread_mutex_unlock(&mappings_lock);
    return m->address;
}

JNIEXPORT void JNICALL
Java_com_ibm_realtime_MemoryMapper_unmap(JNIEnv *jni, jobject mapper, jlong address)
{
    Mapping **p, *m = NULL;
    pthread_mutex_lock(&mappings_lock);
    for (p = &mappings; *p != NULL; p = &(*p)->next) {
        if ((*p)->address == address) {
            m = *p;
            *p = m->next;
            break;
        }
    }
    pthread_mutex_unlock(&mappings_lock);
    if (m != NULL) {
        munmap((void *) (intptr_t) m->address, (size_t) m->size);
        free(m);
    }
}
