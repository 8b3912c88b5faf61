package com.calnotro.tessar;

final public class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.calnotro.tessar";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "2.6.6";
}
