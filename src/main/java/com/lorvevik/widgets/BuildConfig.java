package com.lorvevik.widgets;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "com.lorvevik.widgets";
    public static final String BUILD_TYPE = "debug";
}
