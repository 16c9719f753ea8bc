package com.alnenix.hpchydraulics;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.hpc.leveling";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "HPC";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "21.804.031";
}
