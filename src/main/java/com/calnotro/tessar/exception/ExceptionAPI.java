/*
 * Turns a message from the app into a crash record. SendException builds an Exception on the
 * caller's thread to capture its stack, then hands the class name, message, stack and dev flag to
 * EventRecordAPI.recordAppCrash on one background thread. Reports therefore reach recordAppCrash
 * in call order.
 */
package com.calnotro.tessar.exception;

import com.calnotro.tessar.event.EventRecordAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用主动上报的异常信息
 */
public class ExceptionAPI {
    private static ExceptionAPI instance;
    // 发送可能走网络，不在调用者线程上执行
    private final ExecutorService mExecutor;

    private ExceptionAPI() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Lazily created and shared, so every report goes through the same single executor thread.
     */
    public static ExceptionAPI getInstance() {
        if (instance == null) {
            synchronized (ExceptionAPI.class) {
                if (instance == null) {
                    instance = new ExceptionAPI();
                }
            }
        }
        return instance;
    }

    /**
     * dev true posts the record at once; false stores it for the crash upload. The stack is the
     * caller's, taken before the work leaves its thread.
     */
    public void SendException(final String message, final Boolean dev) {
        // The exception is created here rather than inside the runnable, so its stack shows the
        // caller's frames; its class name is always java.lang.Exception.
        final Exception exception = new Exception(message);
        StringWriter stackWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackWriter));
        final String stack = stackWriter.toString();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                EventRecordAPI.getInstance().recordAppCrash(exception.getClass().getName(), message, stack, dev);
            }
        });
    }
}
