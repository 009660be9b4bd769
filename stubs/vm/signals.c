/*
 * Stand-in for the real-time VM's POSIX signals (rule 5): the natives of POSIXSignalHandler.
 * The C handler writes the signal's number to a pipe; an agent thread reads it and calls
 * POSIXSignalHandler._J9_scheduleHandlers with the library's number for that signal.
 */
#include <signal.h>
#include <string.h>
#include <unistd.h>
#include "vm.h"

/* The library's signal numbers and the Linux (os) ones of the same names; 0: Linux has none. */
static const struct { int java, os; } names[] = {
    { 1, SIGHUP }, { 2, SIGINT }, { 3, SIGQUIT }, { 4, SIGILL }, { 5, SIGTRAP }, { 6, SIGABRT },
    { 7, 0 /* SIGEMT */ }, { 8, SIGFPE }, { 9, SIGKILL }, { 10, SIGBUS }, { 11, SIGSEGV },
    { 12, SIGSYS }, { 13, SIGPIPE }, { 14, SIGALRM }, { 15, SIGTERM }, { 16, SIGURG },
    { 17, SIGSTOP }, { 18, SIGTSTP }, { 19, SIGCONT }, { 20, SIGCHLD }, { 21, SIGTTIN },
    { 22, SIGTTOU }, { 23, SIGIO }, { 24, SIGXCPU }, { 25, SIGXFSZ }, { 28, SIGWINCH },
    { 29, SIGPWR }, { 30, SIGUSR1 }, { 31, SIGUSR2 }, { 32, SIGPROF }, { 34, SIGVTALRM },
    { 501, SIGCHLD /* SIGCLD */ }, { 503, SIGABRT /* SIGIOT */ }, { 505, SIGIO /* SIGPOLL */ }
};

/* Signals the JVM needs for itself, or that cannot be caught. */
static const int refused[] = { SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGQUIT, SIGUSR2, SIGKILL, SIGSTOP };

static int installed[NSIG];    /* the library's number of each caught Linux signal */
static int pipefd[2] = { -1, -1 };
static jclass handlerClass;
static jmethodID scheduleHandlers;
static pthread_mutex_t signals_lock = PTHREAD_MUTEX_INITIALIZER;

static int linux_signal(int java)
{
    size_t i;
    for (i = 0; i < sizeof names / sizeof names[0]; i++)
        if (names[i].java == java)
            return names[i].os;
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_javax_realtime_POSIXSignalHandler_checkSignalImpl(JNIEnv *jni, jclass c, jint signal)
{
    int sig = linux_signal(signal);
    size_t i;
    for (i = 0; i < sizeof refused / sizeof refused[0]; i++)
        if (refused[i] == sig)
            return JNI_FALSE;
    return sig != 0;
}

static void on_signal(int sig)
{
    ssize_t written = write(pipefd[1], &sig, sizeof sig);
    (void) written;
}

/* The agent thread: a Java thread that may call into the library. */
static void JNICALL dispatch(jvmtiEnv *env, JNIEnv *jni, void *arg)
{
    int sig;
    while (read(pipefd[0], &sig, sizeof sig) == sizeof sig) {
        (*jni)->CallStaticVoidMethod(jni, handlerClass, scheduleHandlers, installed[sig]);
        if ((*jni)->ExceptionCheck(jni)) {
            (*jni)->ExceptionDescribe(jni);
            (*jni)->ExceptionClear(jni);
        }
    }
}

static void start_dispatcher(JNIEnv *jni, jclass c)
{
    jclass threadClass = (*jni)->FindClass(jni, "java/lang/Thread");
    jmethodID init = (*jni)->GetMethodID(jni, threadClass, "<init>", "(Ljava/lang/String;)V");
    jobject thread = (*jni)->NewObject(jni, threadClass, init,
                                       (*jni)->NewStringUTF(jni, "Realtime signal dispatcher"));
    handlerClass = (*jni)->NewGlobalRef(jni, c);
    scheduleHandlers = (*jni)->GetStaticMethodID(jni, c, "_J9_scheduleHandlers", "(I)V");
    if (pipe(pipefd) == 0)
        (*jvmti)->RunAgentThread(jvmti, thread, dispatch, NULL, JVMTI_THREAD_NORM_PRIORITY);
}

JNIEXPORT void JNICALL
Java_javax_realtime_POSIXSignalHandler_installHandlerImpl(JNIEnv *jni, jclass c, jint signal)
{
    struct sigaction action;
    int sig = linux_signal(signal);
    pthread_mutex_lock(&signals_lock);
    if (pipefd[0] < 0)
        start_dispatcher(jni, c);
    pthread_mutex_unlock(&signals_lock);
    installed[sig] = signal;
    memset(&action, 0, sizeof action);
    action.sa_handler = on_signal;
    action.sa_flags = SA_RESTART;
    sigemptyset(&action.sa_mask);
    sigaction(sig, &action, NULL);
}

JNIEXPORT void JNICALL
Java_javax_realtime_POSIXSignalHandler_uninstallHandlerImpl(JNIEnv *jni, jclass c, jint javaSignal)
{
    signal(linux_signal(javaSignal), SIG_DFL);
}
