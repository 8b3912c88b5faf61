/*
 * Records uncaught exceptions as crash events and then passes them on to the default handler that
 * was installed before this one. installCrashHandler makes the singleton the process-wide default
 * and remembers the earlier handler. uncaughtException reduces the throwable to its deepest cause
 * and formats its stack trace. It stores the result through EventRecordAPI on a pool thread and
 * then chains to the earlier handler.
 */
package com.calnotro.tessar.crash;

import com.calnotro.tessar.event.EventRecordAPI;
import com.calnotro.tessar.log.LogPrint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    /**
     * Set only by installCrashHandler. It stays null when no default handler existed, and then
     * chaining does nothing.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler;
    private ExecutorService executor;

    private CrashHandler() {
        executor = Executors.newCachedThreadPool();
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Follows getCause links down to the last one. For example, a RuntimeException wrapping an
     * IOException with no cause yields the IOException. A null input or an exception during the
     * walk falls back to the input or a placeholder Throwable, so callers never get null.
     */
    private static Throwable getRootCause(Throwable throwable) {
        try {
            if (throwable != null) {
                Throwable cause = throwable.getCause();
                if (cause == null) {
                    return throwable;
                } else {
                    return getRootCause(cause);
                }
            }
        } catch (Exception e) {
            if (throwable != null) {
                return throwable;
            } else {
                return new Throwable("Unknown cause");
            }
        }

        return new Throwable("Unknown cause");
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        try {
            // Waits for the record to be saved: the previous handler may end the process at once.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Throwable cause = getRootCause(e);
                    Writer stackWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stackWriter);
                    cause.printStackTrace(printWriter);
                    printWriter.close();
                    String stackInfo = stackWriter.toString();
                    String exceptionClass = cause.getClass().getName();
                    // A null message becomes an empty string before it is recorded.
                    String exceptionMsg = cause.getMessage() != null ? cause.getMessage() : "";

                    // 保存本地
                    EventRecordAPI.getInstance().recordAppCrash(exceptionClass, exceptionMsg, stackInfo, false);

                }
            }).get();
        }catch (Exception e1){
            // Even when the save fails or the wait is interrupted, the finally block still runs,
            // so the crash is always chained.
            return;
        }finally {
            chainExceptionHandler(t, e);
        }
    }

    public void installCrashHandler() {
        Thread.UncaughtExceptionHandler currentExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentExceptionHandler != null) {
            // Installing twice keeps the first chain. Storing this instance as its own previous
            // handler would make chaining call itself.
            if (currentExceptionHandler instanceof CrashHandler) {
                return;
            }
            previousExceptionHandler = currentExceptionHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private void chainExceptionHandler(Thread thread, Throwable throwable) {
        if (previousExceptionHandler != null) {
            LogPrint.Debug_Print("Chaining crash reporting duties to " + previousExceptionHandler.getClass().getSimpleName());
            previousExceptionHandler.uncaughtException(thread, throwable);
        }
    }

}
