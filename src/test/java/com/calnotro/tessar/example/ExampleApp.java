/*
 * Application the tests run under: on creation it starts the SDK with fixed channel and device
 * values and an app name, then turns on page, HTTP and crash recording.
 */
package com.calnotro.tessar.example;

import android.app.Application;

import com.calnotro.tessar.Tessar;

/**
 * What an app does to start the SDK; the tests run with it as their application.
 */
public class ExampleApp extends Application {
    public static final String CHANNEL = "example-channel";
    public static final String DEVICE_ID = "example-device";

    @Override
    public void onCreate() {
        super.onCreate();
        Tessar.init(this, CHANNEL, DEVICE_ID, "ExampleApp");
        Tessar.enableRecordPage(true);
        Tessar.enableRecordHttp(true);
        Tessar.enableRecordCrash(true);
    }
}
