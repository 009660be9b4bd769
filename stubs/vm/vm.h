/*
 * Stand-in for the real-time VM: what the parts of the JVMTI agent share.
 */
#ifndef REALTIME_VM_H
#define REALTIME_VM_H

#include <jvmti.h>
#include <pthread.h>

/* Memory space handles that exist from the start. */
#define IMMORTAL 1
#define HEAP 2

/* What a class initialiser on a RealtimeThread changes of that thread, undone at its end. */
typedef struct SavedArea {
    jobject area;              /* its currentArea field (global ref) */
    jobject badScope;          /* what its forkStack returned (global ref) */
    int forked;
} SavedArea;

/* What the VM keeps for each thread. */
typedef struct ThreadInfo {
    jlong current;             /* space that allocations go to */
    jlong *saved;              /* space to restore at the end of each running class initialiser */
    SavedArea *savedArea;      /* and, on a RealtimeThread, its memory area */
    int nsaved, maxsaved;
    jboolean fastScopeCheck;
    /* An AIE posted while the thread waited, thrown when the frame of aieMethod pops */
    jobject aie;
    jmethodID aieMethod;
    /* MemoryTotals: limits (-1: none) and bytes allocated since each was set */
    jlong immortalLimit, immortalUsed;
    jlong currentLimit, currentUsed, currentLimitSpace;
    jlong heapRemaining, heapRate, heapStart, heapPeriod, heapUsed;
    /* _J9_suspend / _J9_resume */
    pthread_mutex_t lock;
    pthread_cond_t resumed;
    int permit;
    int keptAlive;             /* counted by the daemon keeper */
} ThreadInfo;

extern JavaVM *vm;
extern jvmtiEnv *jvmti;

/* The info of thread (NULL: the current thread), made on first use. */
ThreadInfo *thread_info(jthread thread);
/* The info of the current thread if it has one yet. */
ThreadInfo *current_info_if_any(void);

/* agent.c: FramePop events for the thread while a class initialiser runs or an AIE waits */
void watch_frame_pops(jthread thread, ThreadInfo *info);

/* interrupt.c: throws exception in thread (StopThread), leaving its interrupt flag as it was */
void stop_thread(JNIEnv *jni, jthread thread, jobject exception);
/* interrupt.c: throws the waiting AIE if the frame of method popped; 0 if none waited for it */
int aie_frame_popped(JNIEnv *jni, jthread thread, ThreadInfo *info, jmethodID method);

/* memory.c */
void spaces_init(JNIEnv *jni);
/* Counts bytes in space; 0, counting nothing, if they take a scoped or physical one past its size */
int space_count(jlong space, jlong bytes);

/* threads.c */
extern jclass rtClass;         /* javax/realtime/RealtimeThread, once it is initialised */
extern jclass immortalClass;   /* javax/realtime/ImmortalMemory, found then */
void thread_started(JNIEnv *jni, jthread thread);
void thread_ended(ThreadInfo *info);

#endif
