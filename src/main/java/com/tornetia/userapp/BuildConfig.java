package com.tornetia.userapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.tornetia.republic";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "republic";
    public static final int VERSION_CODE = 73;
    public static final String VERSION_NAME = "40.0.4";
}
