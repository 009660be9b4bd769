/*
 * Stand-in for the real-time VM's POSIX signals: the natives of POSIXSignalHandler.
 * The C handler writes the signal's number to a pipe; the dispatcher, a realtime thread
 * (stubs/java/javax/realtime/SignalDispatcher.java), reads it and calls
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

/* The signals the library passes on to its handlers, less SIGQUIT and SIGUSR2: the JVM's own. */
static const int delivered[] = { 6 /* SIGABRT */, 15 /* SIGTERM */, 30 /* SIGUSR1 */ };

static int installed[NSIG];    /* the library's number of each caught Linux signal */
static struct sigaction previous[NSIG];    /* the action in place before it was caught */
static int pipefd[2] = { -1, -1 };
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
    size_t i;
    for (i = 0; i < sizeof delivered / sizeof delivered[0]; i++)
        if (delivered[i] == signal)
            return JNI_TRUE;
    return JNI_FALSE;
}

static void on_signal(int sig)
{
    ssize_t written = write(pipefd[1], &sig, sizeof sig);
    (void) written;
}

/* The dispatcher's wait for the next signal caught. */
JNIEXPORT jint JNICALL
Java_javax_realtime_SignalDispatcher_nextSignal(JNIEnv *jni, jclass c)
{
    int sig;
    while (read(pipefd[0], &sig, sizeof sig) != sizeof sig)
        ;
    return installed[sig];
}

JNIEXPORT void JNICALL
Java_javax_realtime_POSIXSignalHandler_installHandlerImpl(JNIEnv *jni, jclass c, jint signal)
{
    struct sigaction action;
    int sig = linux_signal(signal);
    pthread_mutex_lock(&signals_lock);
    /* The dispatcher's class initialiser starts it. */
    if (pipefd[0] < 0 && pipe(pipefd) == 0)
        (*jni)->GetStaticMethodID(jni, (*jni)->FindClass(jni, "javax/realtime/SignalDispatcher"),
                                  "nextSignal", "()I");
    pthread_mutex_unlock(&signals_lock);
    installed[sig] = signal;
    memset(&action, 0, sizeof action);
    action.sa_handler = on_signal;
    action.sa_flags = SA_RESTART;
    sigemptyset(&action.sa_mask);
    sigaction(sig, &action, &previous[sig]);
}

JNIEXPORT void JNICALL
Java_javax_realtime_POSIXSignalHandler_uninstallHandlerImpl(JNIEnv *jni, jclass c, jint javaSignal)
{
    int sig = linux_signal(javaSignal);
    sigaction(sig, &previous[sig], NULL);
}
