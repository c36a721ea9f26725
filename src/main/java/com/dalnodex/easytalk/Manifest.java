package com.dalnodex.easytalk;

public final class Manifest {

    public static final class permission {
        /**
         * Permission name for cloud-to-device messages sent to this package.
         */
        public static final String C2D_MESSAGE = "com.dalnodex.easytalk.permission.C2D_MESSAGE";
    }
}
