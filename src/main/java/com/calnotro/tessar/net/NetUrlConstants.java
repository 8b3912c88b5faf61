/*
 * Holds the two endpoint addresses that event and crash uploads post to.
 */
package com.calnotro.tessar.net;

public class NetUrlConstants {
    public static final String EVENT_URL = "https://telemetry.example/plumber/statis/";
    public static final String CRASH_URL = "https://telemetry.example/plumber/exception/";
}
