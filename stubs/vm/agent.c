/*
 * Stand-in for the real-time VM: a JVMTI agent that an ordinary JDK 17 loads with -agentpath.
 * It answers the library's natives by their JNI names (the other files here) and does what the
 * VM did beside them: each thread has a current memory space, class initialisers run in
 * immortal memory, and every object knows the space it was made in.
 */
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include "vm.h"

JavaVM *vm;
jvmtiEnv *jvmti;

static pthread_mutex_t info_lock = PTHREAD_MUTEX_INITIALIZER;

ThreadInfo *current_info_if_any(void)
{
    ThreadInfo *info = NULL;
    (*jvmti)->GetThreadLocalStorage(jvmti, NULL, (void **) &info);
    return info;
}

ThreadInfo *thread_info(jthread thread)
{
    ThreadInfo *info = NULL;
    (*jvmti)->GetThreadLocalStorage(jvmti, thread, (void **) &info);
    if (info != NULL)
        return info;
    pthread_mutex_lock(&info_lock);
    (*jvmti)->GetThreadLocalStorage(jvmti, thread, (void **) &info);
    if (info == NULL) {
        info = calloc(1, sizeof *info);
        info->current = HEAP;
        info->immortalLimit = info->currentLimit = -1;
        info->heapRemaining = info->heapRate = -1;
        pthread_mutex_init(&info->lock, NULL);
        pthread_cond_init(&info->resumed, NULL);
        (*jvmti)->SetThreadLocalStorage(jvmti, thread, info);
    }
    pthread_mutex_unlock(&info_lock);
    return info;
}

static jclass oomClass, stringClass, bytesClass;
static jmethodID oomInit;

/*
 * The natives bound so far, in order. Before a native's first call binds it, the JDK
 * makes the name it looks the native up by.
 */
static jmethodID *bound;
static size_t nbound, maxbound;
static pthread_mutex_t bound_lock = PTHREAD_MUTEX_INITIALIZER;

static int by_address(const void *a, const void *b)
{
    uintptr_t x = (uintptr_t) *(const jmethodID *) a, y = (uintptr_t) *(const jmethodID *) b;
    return x < y ? -1 : x > y;
}

static void JNICALL on_native_bind(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID method,
                                   void *address, void **new_address)
{
    size_t i;
    pthread_mutex_lock(&bound_lock);
    for (i = nbound; i > 0 && by_address(&bound[i - 1], &method) > 0; i--)
        ;
    if (i == 0 || bound[i - 1] != method) {
        if (nbound == maxbound) {
            maxbound = maxbound * 2 + 256;
            bound = realloc(bound, maxbound * sizeof *bound);
        }
        memmove(&bound[i + 1], &bound[i], (nbound++ - i) * sizeof *bound);
        bound[i] = method;
    }
    pthread_mutex_unlock(&bound_lock);
}

/*
 * A string literal that an ldc resolves on its first run, or a native's lookup name
 * (the top frame is then that native, not bound yet), is made for the class, not the thread.
 */
static int made_for_class(JNIEnv *jni, jclass klass)
{
    jmethodID method;
    jlocation location;
    jint count;
    unsigned char *code;
    int found;
    if (stringClass == NULL || !((*jni)->IsSameObject(jni, klass, stringClass)
                                 || (*jni)->IsSameObject(jni, klass, bytesClass))
        || (*jvmti)->GetFrameLocation(jvmti, NULL, 0, &method, &location) != JVMTI_ERROR_NONE)
        return 0;
    if (location == -1) {
        pthread_mutex_lock(&bound_lock);
        found = bsearch(&method, bound, nbound, sizeof *bound, by_address) != NULL;
        pthread_mutex_unlock(&bound_lock);
        return !found;
    }
    if ((*jvmti)->GetBytecodes(jvmti, method, &count, &code) != JVMTI_ERROR_NONE)
        return 0;
    found = location < count && (code[location] == 0x12 || code[location] == 0x13); /* ldc(_w) */
    (*jvmti)->Deallocate(jvmti, code);
    return found;
}

/*
 * An allocation past a scoped or physical space's size, or the thread's immortal or
 * current-area limit, throws OutOfMemoryError at its site. What the VM makes for a class is its
 * own work, not the thread's: it counts against no limit of the thread.
 */
static int refused(JNIEnv *jni, jthread thread, ThreadInfo *info, jlong space, int forClass,
                   jlong size)
{
    jlong current = info->current;
    jobject error;
    if ((forClass
         || (!(space == IMMORTAL && info->immortalLimit != -1
               && info->immortalUsed + size > info->immortalLimit)
             && !(space == info->currentLimitSpace && info->currentLimit != -1
                  && info->currentUsed + size > info->currentLimit)))
        && (space == HEAP || space_count(space, size)))
        return 0;
    /* made in no space (untagged: heap): its own allocation is neither counted nor refused */
    info->current = 0;
    error = (*jni)->NewObject(jni, oomClass, oomInit);
    info->current = current;
    stop_thread(jni, thread, error);
    return 1;
}

/* Each allocation is tagged with its thread's current space (untagged: heap). */
static void JNICALL on_alloc(jvmtiEnv *env, JNIEnv *jni, jthread thread, jobject object,
                             jclass klass, jlong size)
{
    ThreadInfo *info = current_info_if_any();
    int made, forClass;
    jlong space;
    if (info == NULL)
        return;
    made = made_for_class(jni, klass);
    space = made ? IMMORTAL : info->current;
    forClass = made || info->nsaved > 0;
    if (refused(jni, thread, info, space, forClass, size))
        return;
    if (space != HEAP)
        (*jvmti)->SetTag(jvmti, object, space);
    if (forClass)
        return;
    if (space == IMMORTAL)
        info->immortalUsed += size;
    else if (space == HEAP)
        info->heapUsed += size;
    if (space == info->currentLimitSpace)
        info->currentUsed += size;
}

/*
 * A breakpoint at the start of every <clinit> makes immortal the thread's current space
 * until that frame pops, when the space it had before comes back. Explicit activations inside
 * the initialiser hold until then.
 */
static const char *const clinit[] = { "<clinit>" };

/* Whether method's name is one of the n names. */
static int named(jmethodID method, const char *const names[], size_t n)
{
    char *name;
    size_t i;
    int found = 0;
    if ((*jvmti)->GetMethodName(jvmti, method, &name, NULL, NULL) != JVMTI_ERROR_NONE)
        return 0;
    for (i = 0; i < n && !found; i++)
        found = strcmp(name, names[i]) == 0;
    (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
    return found;
}

/* A breakpoint at the start of each method of klass that has one of the n names. */
static void watch(jclass klass, const char *const names[], size_t n)
{
    jint count, i;
    jmethodID *methods;
    if ((*jvmti)->GetClassMethods(jvmti, klass, &count, &methods) != JVMTI_ERROR_NONE)
        return;
    for (i = 0; i < count; i++)
        if (named(methods[i], names, n))
            (*jvmti)->SetBreakpoint(jvmti, methods[i], 0);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) methods);
}

/*
 * The JDK links call sites (invokedynamic, lambdas, string concatenation) through these upcalls.
 * What they make lives as long as the class that holds the call site, as what an initialiser
 * makes does: they run in immortal memory too.
 */
static void watch_linkage(JNIEnv *jni)
{
    static const char *const upcalls[] = { "linkCallSite", "linkDynamicConstant", "linkMethod",
                                           "linkMethodHandleConstant", "findMethodHandleType" };
    watch((*jni)->FindClass(jni, "java/lang/invoke/MethodHandleNatives"), upcalls,
          sizeof upcalls / sizeof upcalls[0]);
}

static void JNICALL on_class_prepare(jvmtiEnv *env, JNIEnv *jni, jthread thread, jclass klass)
{
    watch(klass, clinit, 1);
}

/*
 * On a RealtimeThread, getCurrentMemoryArea() reads the thread's currentArea field, which the
 * library sets from the thread's scope stack. So the initialiser runs there as if in
 * ImmortalMemory's executeInArea: immortal heads a forked scope stack (forkStack) until the
 * initialiser returns (restoreStack), and then the field gets back the value it had.
 */
static jfieldID currentAreaField;
static jmethodID immortalInstance, forkStack, restoreStack;

static void enter_immortal(JNIEnv *jni, jthread thread, SavedArea *saved)
{
    jobject area, immortal, badScope;
    if (currentAreaField == NULL) {
        immortalInstance = (*jni)->GetStaticMethodID(jni, immortalClass, "instance",
                                                     "()Ljavax/realtime/ImmortalMemory;");
        forkStack = (*jni)->GetMethodID(jni, rtClass, "forkStack", "(Ljavax/realtime/MemoryArea;)"
                                        "Ljavax/realtime/ScopedMemory;");
        restoreStack = (*jni)->GetMethodID(jni, rtClass, "restoreStack",
                                           "(Ljavax/realtime/ScopedMemory;)V");
        currentAreaField = (*jni)->GetFieldID(jni, rtClass, "currentArea",
                                              "Ljavax/realtime/MemoryArea;");
    }
    area = (*jni)->GetObjectField(jni, thread, currentAreaField);
    immortal = (*jni)->CallStaticObjectMethod(jni, immortalClass, immortalInstance);
    badScope = (*jni)->CallNonvirtualObjectMethod(jni, thread, rtClass, forkStack, immortal);
    if ((*jni)->ExceptionCheck(jni)) {
        (*jni)->ExceptionClear(jni);
        return;
    }
    saved->area = area == NULL ? NULL : (*jni)->NewGlobalRef(jni, area);
    saved->badScope = badScope == NULL ? NULL : (*jni)->NewGlobalRef(jni, badScope);
    saved->forked = 1;
}

static void leave_immortal(JNIEnv *jni, jthread thread, SavedArea *saved)
{
    jthrowable pending = (*jni)->ExceptionOccurred(jni);
    (*jni)->ExceptionClear(jni);
    (*jni)->CallNonvirtualVoidMethod(jni, thread, rtClass, restoreStack, saved->badScope);
    (*jni)->ExceptionClear(jni);
    (*jni)->SetObjectField(jni, thread, currentAreaField, saved->area);
    if (saved->area != NULL)
        (*jni)->DeleteGlobalRef(jni, saved->area);
    if (saved->badScope != NULL)
        (*jni)->DeleteGlobalRef(jni, saved->badScope);
    if (pending != NULL)
        (*jni)->Throw(jni, pending);
}

void watch_frame_pops(jthread thread, ThreadInfo *info)
{
    jvmtiEventMode mode = info->nsaved > 0 || info->aie != NULL ? JVMTI_ENABLE : JVMTI_DISABLE;
    (*jvmti)->SetEventNotificationMode(jvmti, mode, JVMTI_EVENT_FRAME_POP, thread);
}

static void JNICALL on_breakpoint(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID method,
                                  jlocation location)
{
    ThreadInfo *info = thread_info(NULL);
    if (info->nsaved == info->maxsaved) {
        info->maxsaved = info->maxsaved * 2 + 8;
        info->saved = realloc(info->saved, info->maxsaved * sizeof *info->saved);
        info->savedArea = realloc(info->savedArea, info->maxsaved * sizeof *info->savedArea);
    }
    info->savedArea[info->nsaved] = (SavedArea) { NULL, NULL, 0 };
    info->saved[info->nsaved++] = info->current;
    info->current = IMMORTAL;
    watch_frame_pops(thread, info);
    (*jvmti)->NotifyFramePop(jvmti, NULL, 0);
    if (rtClass != NULL && (*jni)->IsInstanceOf(jni, thread, rtClass))
        enter_immortal(jni, thread, &info->savedArea[info->nsaved - 1]);
}

static void JNICALL on_frame_pop(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID method,
                                 jboolean by_exception)
{
    ThreadInfo *info = thread_info(NULL);
    SavedArea saved;
    if ((aie_frame_popped(jni, thread, info, method) && !named(method, clinit, 1))
        || info->nsaved == 0)
        return;
    saved = info->savedArea[info->nsaved - 1];
    info->current = info->saved[--info->nsaved];
    if (saved.forked)
        leave_immortal(jni, thread, &saved);
    watch_frame_pops(thread, info);
}

static void JNICALL on_vm_init(jvmtiEnv *env, JNIEnv *jni, jthread thread)
{
    jint count, i;
    jclass *classes;

    spaces_init(jni);
    watch_linkage(jni);
    oomClass = (*jni)->NewGlobalRef(jni, (*jni)->FindClass(jni, "java/lang/OutOfMemoryError"));
    oomInit = (*jni)->GetMethodID(jni, oomClass, "<init>", "()V");
    bytesClass = (*jni)->NewGlobalRef(jni, (*jni)->FindClass(jni, "[B"));
    stringClass = (*jni)->NewGlobalRef(jni, (*jni)->FindClass(jni, "java/lang/String"));
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
    if ((*jvmti)->GetLoadedClasses(jvmti, &count, &classes) == JVMTI_ERROR_NONE) {
        for (i = 0; i < count; i++) {
            jint status = 0;
            (*jvmti)->GetClassStatus(jvmti, classes[i], &status);
            if ((status & JVMTI_CLASS_STATUS_PREPARED)
                && !(status & (JVMTI_CLASS_STATUS_INITIALIZED | JVMTI_CLASS_STATUS_ERROR)))
                watch(classes[i], clinit, 1);
            (*jni)->DeleteLocalRef(jni, classes[i]);
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
    }
    /* Main samples its next allocation only after the default distance: pass it now. */
    (*jni)->DeleteLocalRef(jni, (*jni)->NewByteArray(jni, 600 * 1024));
}

static void JNICALL on_thread_start(jvmtiEnv *env, JNIEnv *jni, jthread thread)
{
    thread_info(NULL);
    thread_started(jni, thread);
}

static void JNICALL on_thread_end(jvmtiEnv *env, JNIEnv *jni, jthread thread)
{
    ThreadInfo *info = current_info_if_any();
    if (info != NULL)
        thread_ended(info);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *javavm, char *options, void *reserved)
{
    jvmtiCapabilities caps;
    jvmtiEventCallbacks callbacks;
    static const jvmtiEvent events[] = {
        JVMTI_EVENT_VM_INIT, JVMTI_EVENT_THREAD_START, JVMTI_EVENT_THREAD_END,
        JVMTI_EVENT_SAMPLED_OBJECT_ALLOC, JVMTI_EVENT_BREAKPOINT, JVMTI_EVENT_NATIVE_METHOD_BIND
    };
    size_t i;

    vm = javavm;
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_11) != JNI_OK)
        return JNI_ERR;

    memset(&caps, 0, sizeof caps);
    caps.can_generate_sampled_object_alloc_events = 1;
    caps.can_tag_objects = 1;
    caps.can_generate_breakpoint_events = 1;
    caps.can_generate_frame_pop_events = 1;
    caps.can_signal_thread = 1;
    caps.can_suspend = 1;
    caps.can_get_owned_monitor_info = 1;
    caps.can_get_bytecodes = 1;
    caps.can_generate_native_method_bind_events = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &caps) != JVMTI_ERROR_NONE)
        return JNI_ERR;

    memset(&callbacks, 0, sizeof callbacks);
    callbacks.VMInit = on_vm_init;
    callbacks.ThreadStart = on_thread_start;
    callbacks.ThreadEnd = on_thread_end;
    callbacks.SampledObjectAlloc = on_alloc;
    callbacks.ClassPrepare = on_class_prepare;
    callbacks.Breakpoint = on_breakpoint;
    callbacks.FramePop = on_frame_pop;
    callbacks.NativeMethodBind = on_native_bind;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks);
    for (i = 0; i < sizeof events / sizeof events[0]; i++)
        (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, events[i], NULL);
    (*jvmti)->SetHeapSamplingInterval(jvmti, 0);
    return JNI_OK;
}
