package com.pelvevik.mobile;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission names declared by this app's manifest, exposed as constants for permission
     * checks.
     */
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
